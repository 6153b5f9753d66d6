package app.webview2;

/**
 * String and hash helpers shared by the value classes and the log texts.
 */
public final class ReasonFormatter {
    private ReasonFormatter() {
    }

    /** Joins two strings; a null part is written as "null". */
    public static String concat(String first, String second) {
        return first + second;
    }

    /** One step of a field-by-field hash: (hash + hash of s, 0 for null) times multiplier. */
    public static int combineHash(String s, int hash, int multiplier) {
        return (hash + (s == null ? 0 : s.hashCode())) * multiplier;
    }
}
