package app.layout;

/**
 * A measured child: its size, the behavior of each dimension (index 0 horizontal, 1 vertical;
 * 3 = match constraints), the ratio and match-constraint defaults used for behavior 3, and its
 * baseline. Sizes below the minimums are raised to them.
 */
public class LayoutWidget {
    public final int[] dimensionBehaviors = new int[2];
    public float dimensionRatio;
    public final int[] matchConstraintDefaults = new int[2];
    public boolean hasBaseline;
    public int baselineDistance;
    public int minWidth;
    public int minHeight;
    private int width;
    private int height;

    public int getWidth() {
        return this.width;
    }

    public void setWidth(int width) {
        this.width = Math.max(width, this.minWidth);
    }

    public int getHeight() {
        return this.height;
    }

    public void setHeight(int height) {
        this.height = Math.max(height, this.minHeight);
    }
}
