/*
 * Applies AppCompat image attributes to an ImageView. loadAttributes reads srcCompat, tint and
 * tintMode from the styled attributes and installs them on the view, and applyTint reapplies a
 * stored tint spec to the current drawable. The same three fields also back a second form that
 * keeps a mode, an array of accept types and a deferred action. What imageView, state and tint
 * hold therefore depends on which constructor ran, and the view methods only work after the
 * ImageView constructor.
 */
package app.webview2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.widget.ImageViewCompat;
import app.compat.ResultContract;
import app.font.DrawableHelper;
import app.font.DrawableTinter;
import app.font.TintSpec;
import androidx.appcompat.R;
import androidx.core.view.ViewCompat;

public final class ImageViewStyler {
    public final Object imageView;
    public int state;
    /**
     * In the view form this is read as a TintSpec, and in the other form it holds a
     * DeferredAction.
     */
    public Object tint;

    public ImageViewStyler(ImageView imageView) {
        this.state = 0;
        this.imageView = imageView;
    }

    /**
     * In this form imageView holds the accept types, so calling applyTint or loadAttributes would
     * fail on the ImageView cast.
     */
    public ImageViewStyler(int mode, String[] acceptTypes, DeferredAction action) {
        this.state = mode;
        this.imageView = acceptTypes;
        this.tint = action;
    }

    /**
     * Does nothing when the view has no drawable or no tint spec is stored. The view's drawable
     * state is passed so that a state-dependent tint picks the matching color.
     */
    public void applyTint() {
        ImageView view = (ImageView) this.imageView;
        Drawable drawable = view.getDrawable();
        if (drawable != null) {
            DrawableHelper.fixDrawable(drawable);
        }
        if (drawable != null) {
            TintSpec tintSpec = (TintSpec) this.tint;
            if (tintSpec != null) {
                DrawableTinter.tint(drawable, tintSpec, view.getDrawableState());
            }
        }
    }

    public void loadAttributes(AttributeSet attributeSet, int defStyleAttr) {
        ImageView view = (ImageView) this.imageView;
        Context context = view.getContext();
        int[] attrs = R.styleable.AppCompatImageView;
        StateHolder attributes = StateHolder.obtain(context, attributeSet, attrs, defStyleAttr);
        // The styled attributes are saved on the view before any are read, and the same TypedArray
        // is then read below.
        ViewCompat.saveAttributeDataForStyleable(view, view.getContext(), attrs, attributeSet, (TypedArray) attributes.secondary, defStyleAttr, 0);
        try {
            Drawable drawable = view.getDrawable();
            TypedArray typedArray = (TypedArray) attributes.secondary;
            if (drawable == null) {
                // srcCompat is read only when the view has no drawable yet, and -1 means it is
                // absent.
                int resourceId = typedArray.getResourceId(R.styleable.AppCompatImageView_srcCompat, -1);
                if (resourceId != -1) {
                    drawable = ResultContract.loadDrawable(view.getContext(), resourceId);
                    if (drawable != null) {
                        view.setImageDrawable(drawable);
                    }
                }
            }
            // This runs on either the existing drawable or the one just loaded from srcCompat.
            if (drawable != null) {
                DrawableHelper.fixDrawable(drawable);
            }
            // Tint and tint mode are applied only when the attribute is present, so a view without
            // them keeps whatever tint it already had.
            if (typedArray.hasValue(R.styleable.AppCompatImageView_tint)) {
                ImageViewCompat.setImageTintList(view, attributes.getColorStateList(R.styleable.AppCompatImageView_tint));
            }
            if (typedArray.hasValue(R.styleable.AppCompatImageView_tintMode)) {
                // -1 is the default when tintMode is unreadable; null is passed as the fallback
                // mode.
                ImageViewCompat.setImageTintMode(view, DrawableHelper.parseTintMode(typedArray.getInt(R.styleable.AppCompatImageView_tintMode, -1), null));
            }
        } finally {
            // Recycling in finally releases the TypedArray even if loading the drawable throws, so
            // it must not be used after this method.
            attributes.recycle();
        }
    }
}
