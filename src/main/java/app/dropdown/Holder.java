package app.dropdown;

/**
 * Links a touch-exploration listener to the dropdown screen it updates.
 */
public final class Holder {
    public final Object screen;

    public Holder(Object screen) {
        this.screen = screen;
    }
}
