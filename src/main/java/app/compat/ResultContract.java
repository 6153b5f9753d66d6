package app.compat;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.content.res.AppCompatResources;

/**
 * An activity result contract of the app, and the drawable loader its styled views share.
 */
public abstract class ResultContract<I, O> extends ActivityResultContract<I, O> {
    /**
     * Loads a drawable resource, vector drawables included on every API level.
     */
    public static Drawable loadDrawable(Context context, int resId) {
        return AppCompatResources.getDrawable(context, resId);
    }
}
