package ui.progress;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * A ProgressBar whose drawables are IndicatorDrawables (others are wrapped when set), with the
 * state ProgressTask and ProgressUpdater act on: showDelay (ms before showing; 0 shows at once),
 * the progress and animate flag (targetProgress, targetAnimated) kept while indeterminate,
 * hideRequested (a pending hide keeps pendingVisibility from being applied) and pendingVisibility
 * (the visibility after hiding, GONE by default).
 */
public class ProgressIndicator extends ProgressBar {
    public int showDelay;
    public int targetProgress;
    public boolean targetAnimated;
    public boolean hideRequested;
    public int pendingVisibility = View.GONE;

    public ProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The indeterminate drawable in indeterminate mode, else the progress drawable.
     */
    @Override
    public Drawable getCurrentDrawable() {
        return isIndeterminate() ? getIndeterminateDrawable() : getProgressDrawable();
    }

    @Override
    public void setProgressDrawable(Drawable drawable) {
        super.setProgressDrawable(wrap(drawable));
        hideIfInactive(getProgressDrawable());
    }

    @Override
    public void setIndeterminateDrawable(Drawable drawable) {
        super.setIndeterminateDrawable(wrap(drawable));
        hideIfInactive(getIndeterminateDrawable());
    }

    /**
     * Only the current drawable may be visible (ProgressBar hides the old one when the mode
     * switches), so ProgressTask's hide can tell when nothing is left on screen.
     */
    private void hideIfInactive(Drawable drawable) {
        if (drawable != null && drawable != getCurrentDrawable()) {
            drawable.setVisible(false, false);
        }
    }

    /**
     * Keeps the progress and animate flag; outside indeterminate mode it is shown at once,
     * otherwise it waits until indeterminate mode ends (ProgressUpdater kind 0 applies it).
     */
    public void setProgressCompat(int progress, boolean animated) {
        this.targetProgress = progress;
        this.targetAnimated = animated;
        if (!isIndeterminate()) {
            setProgress(progress, animated);
        }
    }

    private static Drawable wrap(Drawable drawable) {
        if (drawable == null || drawable instanceof IndicatorDrawable) {
            return drawable;
        }
        return new IndicatorDrawable(drawable);
    }
}
