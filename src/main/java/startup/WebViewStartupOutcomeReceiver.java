/*
 * Logs how WebView start-up went, with the UI-thread timings on success or the exception on
 * failure. Both outcomes then call one helper that runs CallbackQueue.flushCallbacks on the main
 * looper, so nothing after this point depends on which outcome arrived.
 */
package startup;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.webkit.WebViewOutcomeReceiver;
import androidx.webkit.WebViewStartUpResult;
import androidx.webkit.WebViewStartupException;

import app.webview2.CallbackQueue;

/**
 * Receives the outcome of WebViewCompat.startUpWebView. Success and failure both release the
 * queued start-up callbacks (CallbackQueue.flushCallbacks) on the main thread, so the page load
 * goes on either way.
 */
public final class WebViewStartupOutcomeReceiver implements WebViewOutcomeReceiver<WebViewStartUpResult, WebViewStartupException> {
    public final int kind;

    public WebViewStartupOutcomeReceiver(int kind) {
        this.kind = kind;
    }

    @Override
    public void onResult(WebViewStartUpResult result) {
        // A null result leaves both timings null, so the log line prints "null" rather than
        // throwing.
        Long uiTotal = result != null ? result.getTotalTimeInUiThreadMillis() : null;
        Long uiMaxTask = result != null ? result.getMaxTimePerTaskInUiThreadMillis() : null;
        Log.i("NativeWebViewStartup", "WebView startup completed, uiTotal=" + uiTotal + ", uiMaxTask=" + uiMaxTask);
        flushOnMain();
    }

    @Override
    public void onError(WebViewStartupException error) {
        Log.w("NativeWebViewStartup", "WebView startup failed, continuing with normal preload", error);
        flushOnMain();
    }

    private static void flushOnMain() {
        // On the main thread the flush runs at once, inside this callback. From any other thread
        // it is posted and runs after work already queued on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            CallbackQueue.flushCallbacks();
        } else {
            new Handler(Looper.getMainLooper()).post(CallbackQueue::flushCallbacks);
        }
    }
}
