/*
 * Runnable that prepares the kernel through WebViewKernelManager and delivers the result to a
 * callback. An Exception from prepareKernel becomes a failed KernelPrepareResult, so the callback
 * still gets a result. After either outcome, it clears the refreshing flag under LOCK, resets
 * progress, then dispatches. Other throwables also clear the flag and progress, then propagate
 * without invoking the callback.
 */
package app.webview2;

import android.app.Application;
import android.util.Log;

import kotlin.jvm.functions.Function1;

public final class PrepareKernelTask implements Runnable {
    public final Application app;
    public final String channel;
    public final boolean forceUpgrade;
    public final Function1 callback;

    public PrepareKernelTask(Application app, String channel, boolean forceUpgrade, Function1 callback) {
        this.app = app;
        this.channel = channel;
        this.forceUpgrade = forceUpgrade;
        this.callback = callback;
    }

    @Override
    public void run() {
        KernelPrepareResult status;
        try {
            try {
                status = WebViewKernelManager.INSTANCE.prepareKernel(app, channel, forceUpgrade);
            } catch (Exception e) {
                WebViewKernelManager.INSTANCE.resetProgress();
                String msg = "Prepare kernel on demand failed: " + e.getMessage();
                Log.w("NativeWebViewKernel", msg, e);
                String message = e.getMessage();
                // The exception message becomes the failed result's message, or a fixed fallback
                // text when the exception has none.
                status = new KernelPrepareResult(false, "failed", message != null ? message : "\u51c6\u5907\u6700\u65b0\u5185\u6838\u5931\u8d25", null, null, false);
            }
        } catch (Throwable ex) {
            WebViewKernelManager manager = WebViewKernelManager.INSTANCE;
            Object lock = manager.LOCK;
            // refreshing is written while holding the manager's LOCK, so it stays consistent with
            // other code that synchronizes on that lock.
            synchronized (lock) {
                WebViewKernelManager.refreshing = false;
            }
            WebViewKernelManager.INSTANCE.resetProgress();
            throw ex;
        }

        WebViewKernelManager manager = WebViewKernelManager.INSTANCE;
        Object lock = manager.LOCK;
        synchronized (lock) {
            WebViewKernelManager.refreshing = false;
        }

        manager.resetProgress();
        // Dispatch comes after the flag is cleared and progress is reset, so the callback runs
        // with the manager no longer marked as refreshing.
        manager.dispatchResult(callback, status);
    }
}
