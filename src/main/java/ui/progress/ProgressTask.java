/*
 * Runs one of two visibility changes on a progress indicator: kind 0 makes it visible, and any
 * other kind hides its current drawable and then the indicator itself.
 */
package ui.progress;

import android.os.SystemClock;
import android.view.View;

public final class ProgressTask implements Runnable {
    public final int kind;
    public final ProgressIndicator indicator;

    public ProgressTask(ProgressIndicator indicator, int kind) {
        this.kind = kind;
        this.indicator = indicator;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                if (indicator.showDelay > 0) {
                    SystemClock.uptimeMillis();
                }
                indicator.setVisibility(View.VISIBLE);
                return;
            default:
                ((IndicatorDrawable) indicator.getCurrentDrawable()).setVisible(false, false, true);
                // The indicator stays shown while its progress or indeterminate drawable is still
                // visible. Only when neither is does it become INVISIBLE, which keeps its layout
                // space.
                if (indicator.getProgressDrawable() != null && indicator.getProgressDrawable().isVisible()) {
                    return;
                }
                if (indicator.getIndeterminateDrawable() == null || !indicator.getIndeterminateDrawable().isVisible()) {
                    indicator.setVisibility(View.INVISIBLE);
                    return;
                }
                return;
        }
    }
}
