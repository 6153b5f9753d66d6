/*
 * Receives the result of a font request and applies the typeface to a TextView held only through a
 * weak reference, so a view that has been collected is skipped. The shared request state decides
 * whether the result is still wanted and keeps it as pending.
 */
package app.font;

import android.graphics.Typeface;
import android.os.Build;
import android.widget.TextView;

import app.webview.TypefaceListener;

import java.lang.ref.WeakReference;

public final class FontLoadCallback extends TypefaceListener {
    public final TextViewFontState request;
    public final int style;
    public final WeakReference textView;
    public final int weight;

    public FontLoadCallback(TextViewFontState request, int weight, int style, WeakReference textView) {
        this.request = request;
        this.weight = weight;
        this.style = style;
        this.textView = textView;
    }

    /**
     * A failed request is ignored, and the view keeps whatever typeface it already had.
     */
    @Override
    public void onFontRequestFailed(int reason) {
    }

    @Override
    public void onFontRetrieved(Typeface typeface) {
        // A weight of -1 leaves the typeface as delivered. For example, weight 700 with style 2
        // (ITALIC) produces a weight-700 italic on API 28 and later.
        if (Build.VERSION.SDK_INT >= 28 && weight != -1) {
            typeface = Typeface.create(typeface, weight, (style & Typeface.ITALIC) != 0);
        }

        TextViewFontState request = this.request;
        // The typeface is stored and applied only while the request still expects a result;
        // otherwise it is dropped.
        if (request.applyPending) {
            request.pendingTypeface = typeface;

            TextView textView = (TextView) this.textView.get();
            if (textView != null) {
                // An attached view is updated through a post to its message queue; a detached view
                // is set directly.
                if (textView.isAttachedToWindow()) {
                    int textStyle = request.textStyle;
                    textView.post(new TypefaceApplier(textView, typeface, textStyle));
                    return;
                }
                textView.setTypeface(typeface, request.textStyle);
            }
        }
    }
}
