package app.text;

import kotlin.text.StringsKt;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * The path as it may go into a log line: the query and fragment (which can carry tokens) are
     * cut off and control characters become '?', so one entry cannot pose as several.
     */
    public static String toLogText(String path) {
        if (path == null) {
            return "";
        }
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = path.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        StringBuilder builder = new StringBuilder(end);
        for (int i = 0; i < end; i++) {
            char c = path.charAt(i);
            builder.append(c < 0x20 || c == 0x7f ? '?' : c);
        }
        return builder.toString();
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }
}
