package app.font;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public final class DrawableTinter {
    private DrawableTinter() {
    }

    /**
     * Sets a color filter for the tint's color in the given drawable state, or clears the filter
     * when the spec sets neither list nor mode. The mode defaults to SRC_IN; a spec with only a
     * mode has no color, so no filter is set.
     */
    public static void tint(Drawable drawable, TintSpec tint, int[] state) {
        if (drawable instanceof LayerDrawable && drawable.isStateful()) {
            // Layers keep their old state unless it changes, so reset it before the real state.
            drawable.setState(new int[0]);
            drawable.setState(state);
        }
        if (!tint.hasTintList && !tint.hasTintMode) {
            drawable.clearColorFilter();
            return;
        }
        PorterDuff.Mode mode = tint.hasTintMode ? tint.tintMode : PorterDuff.Mode.SRC_IN;
        if (!tint.hasTintList || tint.tintList == null || mode == null) {
            drawable.setColorFilter(null);
            return;
        }
        int color = tint.tintList.getColorForState(state, 0);
        drawable.setColorFilter(new PorterDuffColorFilter(color, mode));
    }
}
