/*
 * Exposes postMessage to page JavaScript and hands each message to the main thread as a
 * WebViewTask bound to this bridge and its target.
 */
package app.webview2;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import app.webview.WebViewTask;
import kotlin.jvm.internal.Intrinsics;

public final class JsMessageBridge {
    public final WebViewHost target;
    public final Handler handler;

    public JsMessageBridge(WebViewHost target) {
        Intrinsics.checkNotNullParameter(target, "target");
        this.target = target;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @JavascriptInterface
    public final String postMessage(String message) {
        String body = message != null ? message : "";
        // JavaScript interface calls arrive on a background thread, so the work is posted to the
        // main looper. The caller gets an empty string at once, before the message is handled.
        this.handler.post(new WebViewTask(this, 2, body));
        return "";
    }
}
