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

    /** One step of a field-by-field hash: (hash + hash of value, 0 for null) times multiplier. */
    public static int combineHash(String value, int hash, int multiplier) {
        return (hash + (value == null ? 0 : value.hashCode())) * multiplier;
    }
}
