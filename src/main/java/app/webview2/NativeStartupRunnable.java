/*
 * Startup task whose mode picks its action: modes 0 and 1 end the process, mode 2 acts as a
 * timeout fallback, and any other mode marks WebView startup as complete. Modes 2 and above both
 * end by releasing the callbacks held in CallbackQueue. Mode 2 flushes only when the queue has not
 * been flushed yet, while completion flushes unconditionally.
 */
package app.webview2;

import android.util.Log;

import androidx.webkit.WebViewOutcomeReceiver;

public final class NativeStartupRunnable implements Runnable {
    public final int mode;

    public NativeStartupRunnable(int mode) {
        this.mode = mode;
    }

    /**
     * The outcome-receiver constructor always selects mode 3, which runs the default completion
     * branch.
     */
    public NativeStartupRunnable(WebViewOutcomeReceiver receiver) {
        this.mode = 3;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                System.exit(0);
                // System.exit does not return; the throw only ends the case for the compiler.
                throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
            case 1:
                System.exit(0);
                throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
            case 2:
                boolean released;
                // flushed is read under CallbackQueue.lock so this check sees the value written by
                // whichever path flushed first.
                synchronized (CallbackQueue.lock) {
                    released = CallbackQueue.flushed;
                }
                // On timeout, queued callbacks are released anyway so preloading can continue
                // without startup finishing.
                if (!released) {
                    Log.w("NativeWebViewStartup", "WebView startup timed out, continuing with normal preload");
                    CallbackQueue.flushCallbacks();
                }
                return;
            default:
                Log.i("NativeWebViewStartup", "WebView startup completed, uiTotal=" + ((Object) null) + ", uiMaxTask=" + ((Object) null));
                CallbackQueue.flushCallbacks();
                return;
        }
    }
}
