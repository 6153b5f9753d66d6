package app.font;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Sets a typeface and style on a TextView when run, e.g. posted to the view's UI queue.
 */
public final class TypefaceApplier implements Runnable {
    public final TextView textView;
    public final Typeface typeface;
    public final int style;

    public TypefaceApplier(TextView textView, Typeface typeface, int style) {
        this.textView = textView;
        this.typeface = typeface;
        this.style = style;
    }

    @Override
    public void run() {
        this.textView.setTypeface(this.typeface, this.style);
    }
}
