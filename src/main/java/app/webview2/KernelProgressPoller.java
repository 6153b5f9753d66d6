package app.webview2;

import android.view.View;

import im.miyu.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * 错误层可见且处于内核模式时，周期性刷新内核进度。
 */
public final class KernelProgressPoller implements Runnable {
    public final long navigationId;
    public final MainActivity activity;

    public KernelProgressPoller(long navigationId, MainActivity activity) {
        this.navigationId = navigationId;
        this.activity = activity;
    }

    /**
     * The loop reposts itself every 180 ms. It stops as soon as the id no longer matches
     * kernelPollGeneration, the overlay is hidden, or the mode leaves KERNEL.
     */
    @Override
    public void run() {
        if (navigationId == activity.kernelPollGeneration) {
            View errorOverlay = activity.errorOverlay;
            if (errorOverlay == null) {
                Intrinsics.throwUninitializedPropertyAccessException("errorOverlay");
                throw null;
            }
            if (errorOverlay.getVisibility() == View.VISIBLE
                    && activity.kernelMode == ErrorOverlayUpdateKind.KERNEL) {
                activity.updateKernelProgress(WebViewKernelManager.progress);
                activity.mainHandler.postDelayed(this, 180L);
            }
        }
    }
}
