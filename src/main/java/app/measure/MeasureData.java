package app.measure;

/**
 * What a child is measured with (behaviors, dimensions, whether current dimensions may be used)
 * and what the measurer gives back (measured size and baseline, and whether a solver pass is
 * needed).
 */
public final class MeasureData {
    public int horizontalBehavior;
    public int verticalBehavior;
    public int horizontalDimension;
    public int verticalDimension;
    public int measuredWidth;
    public int measuredHeight;
    public int measuredBaseline;
    public boolean measuredHasBaseline;
    public boolean needsSolverPass;
    public boolean useCurrentDimensions;
}
