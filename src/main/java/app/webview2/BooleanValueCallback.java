/*
 * Accepts a ValueCallback result, casts it to Boolean and otherwise discards it.
 */
package app.webview2;

import android.webkit.ValueCallback;

public final class BooleanValueCallback implements ValueCallback {
    @Override
    public final void onReceiveValue(Object value) {
        // The result is ignored.
        Boolean result = (Boolean) value;
    }
}
