package ui.progress;

import android.os.SystemClock;

/**
 * Kind 0 shows the indicator. Any other kind hides its drawable and then possibly the view.
 */
public final class ProgressTask implements Runnable {
    public final int kind;
    public final ProgressIndicator indicator;

    public ProgressTask(ProgressIndicator progressIndicator, int i) {
        this.kind = i;
        this.indicator = progressIndicator;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ProgressIndicator progressIndicator = this.indicator;
                if (progressIndicator.showDelay > 0) {
                    SystemClock.uptimeMillis();
                }
                // 0 is View.VISIBLE.
                progressIndicator.setVisibility(0);
                return;
            default:
                ProgressIndicator progressIndicator2 = this.indicator;
                ((IndicatorDrawable) progressIndicator2.getCurrentDrawable()).setVisible(false, false, true);
                if (progressIndicator2.getProgressDrawable() != null && progressIndicator2.getProgressDrawable().isVisible()) {
                    return;
                }
                // The view becomes INVISIBLE (4) only when neither the progress drawable nor the
                // indeterminate drawable is still visible.
                if (progressIndicator2.getIndeterminateDrawable() == null || !progressIndicator2.getIndeterminateDrawable().isVisible()) {
                    progressIndicator2.setVisibility(4);
                    return;
                }
                return;
        }
    }
}
