package app.layout;

/**
 * A widget that positions children inside its own size.
 */
public abstract class LayoutContainer extends LayoutWidget {
    /**
     * Positions the children within the current width and height.
     */
    public abstract void layout();
}
