package ui.progress;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

/**
 * Wraps a progress indicator's drawable so the indicator can show and hide it. Animation calls
 * reach the wrapped drawable when it is Animatable.
 */
public class IndicatorDrawable extends DrawableWrapper implements Animatable {
    public IndicatorDrawable(Drawable drawable) {
        super(drawable);
    }

    /**
     * No hide animation is attached, so the visibility changes at once whatever animate says.
     * Returns whether the visibility changed.
     */
    public boolean setVisible(boolean visible, boolean restart, boolean animate) {
        return setVisible(visible, restart);
    }

    @Override
    public void start() {
        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).start();
        }
    }

    @Override
    public void stop() {
        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).stop();
        }
    }

    @Override
    public boolean isRunning() {
        return getDrawable() instanceof Animatable && ((Animatable) getDrawable()).isRunning();
    }
}
