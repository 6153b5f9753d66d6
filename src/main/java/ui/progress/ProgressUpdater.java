/*
 * Applies a stored progress or visibility request to a progress indicator, reading the target
 * values from the indicator at the moment apply is called.
 */
package ui.progress;

public final class ProgressUpdater {
    public final int kind;
    public final ProgressIndicator indicator;

    public ProgressUpdater(ProgressIndicator indicator, int kind) {
        this.kind = kind;
        this.indicator = indicator;
    }

    /**
     * Kind 0 leaves indeterminate mode before applying targetProgress and targetAnimated. Any other
     * kind applies pendingVisibility.
     */
    public final void apply() {
        switch (this.kind) {
            case 0:
                indicator.setIndeterminate(false);
                indicator.setProgressCompat(indicator.targetProgress, indicator.targetAnimated);
                return;
            default:
                // While a hide is requested, pendingVisibility is not applied.
                if (!indicator.hideRequested) {
                    indicator.setVisibility(indicator.pendingVisibility);
                }
                return;
        }
    }
}
