package app.lifecycle;

/**
 * Holds the table the application reads before registering ActivityTracker. Nothing looks values
 * up in it, so it is empty.
 */
public final class LifecycleTables {
    public static final int[] table = new int[0];

    private LifecycleTables() {
    }
}
