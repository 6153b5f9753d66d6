/*
 * Adapts WebView.VisualStateCallback to a VisibleStateCallback, forwarding each completed request
 * id boxed as a Long.
 */
package app.webview2;

import android.webkit.WebView;

public final class VisualStateListener extends WebView.VisualStateCallback {

    public final VisibleStateCallback callback;

    @Override
    public void onComplete(long requestId) {
        Long boxedRequestId = requestId;
        VisibleStateCallback visibleCallback = this.callback;
        visibleCallback.invoke(boxedRequestId);
    }

    public VisualStateListener(VisibleStateCallback callback) {
        this.callback = callback;
    }

}
