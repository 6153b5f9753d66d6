package app.bridge;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.webview2.NativeWebViewTask;
import app.webview2.ValueCallbackAdapter;

import org.json.JSONObject;

/**
 * Answers bridge requests of the page. Replies go to window.__miyuNativeBridgeResolve /
 * __miyuNativeBridgeReject, which the injected bootstrap script defines and matches by request id.
 * The script is always evaluated on the main thread; calls from other threads are posted there.
 */
public final class BridgeSender {
    /** The ValueCallbackAdapter (kind 2) that evaluates a script on the host WebView. */
    public final Object valueCallback;
    public final Handler mainHandler;

    public BridgeSender(ValueCallbackAdapter valueCallback) {
        this.valueCallback = valueCallback;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Resolves request id with a JSON text, which the page parses. The type is only logged.
     */
    public void resolve(String id, String type, String json) {
        runOnMain(new NativeWebViewTask(this, id, json, 0));
    }

    public void resolve(String id, String type, JSONObject result) {
        resolve(id, type, result.toString());
    }

    /**
     * Rejects request id with an error code and message. The type is only logged.
     */
    public void reject(String id, String type, String code, String message) {
        Log.w("NativeWebView", "Bridge request rejected, type=" + type + " code=" + code + " message=" + message);
        String expression = "window.__miyuNativeBridgeReject(" + JSONObject.quote(id) + ", " + JSONObject.quote(code) + ", " + JSONObject.quote(message) + ");";
        ValueCallbackAdapter evaluator = (ValueCallbackAdapter) this.valueCallback;
        runOnMain(() -> evaluator.invoke(expression));
    }

    private void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            this.mainHandler.post(action);
        }
    }
}
