package ui.progress;

public final class ProgressUpdater {
    public final int kind;
    public final ProgressIndicator indicator;

    public ProgressUpdater(ProgressIndicator progressIndicator, int i) {
        this.kind = i;
        this.indicator = progressIndicator;
    }

    /**
     * Kind 0 leaves indeterminate mode before applying targetProgress and targetMax. Any other
     * kind applies pendingVisibility.
     */
    public final void apply() {
        switch (this.kind) {
            case 0:
                ProgressIndicator progressIndicator = this.indicator;
                progressIndicator.setIndeterminate(false);
                progressIndicator.setProgressCompat(progressIndicator.targetProgress, progressIndicator.targetMax);
                return;
            default:
                ProgressIndicator progressIndicator2 = this.indicator;
                // A pending hide request takes precedence over the stored visibility.
                if (!progressIndicator2.hideRequested) {
                    progressIndicator2.setVisibility(progressIndicator2.pendingVisibility);
                }
                return;
        }
    }
}
