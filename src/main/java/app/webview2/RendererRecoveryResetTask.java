/*
 * Delayed task that clears the activity's renderer loss and crash counters once a recovered page
 * has stayed stable. It runs a chain of checks and returns at the first one that fails. The reset
 * generation must equal its token, and the holder, page token and document generation must equal
 * the captured ones. The route must be ready, and the activity must be active, resumed, focused,
 * and neither finishing nor destroyed.
 */
package app.webview2;

import android.util.Log;

import im.miyu.app.MainActivity;

public final class RendererRecoveryResetTask implements Runnable {
    public final long circuitToken;
    public final MainActivity activity;
    public final NativeWebViewHolder holder;
    public final long pageGeneration;
    public final long documentGeneration;

    public RendererRecoveryResetTask(long circuitToken, long pageGeneration, long documentGeneration, NativeWebViewHolder holder, MainActivity activity) {
        this.circuitToken = circuitToken;
        this.activity = activity;
        this.holder = holder;
        this.pageGeneration = pageGeneration;
        this.documentGeneration = documentGeneration;
    }

    @Override
    public void run() {
        MainActivity activity = this.activity;
        long rendererResetGeneration = activity.rendererResetGeneration;
        // A token mismatch means this is not the reset the activity currently expects, and
        // returning here leaves rendererResetTask untouched.
        if (circuitToken != rendererResetGeneration) return;
        // The activity's reference is cleared before the remaining checks, so it is dropped even
        // when a later check returns early.
        activity.rendererResetTask = null;
        NativeWebViewHolder currentHolder = activity.webViewHolder;
        NativeWebViewHolder expectedHolder = this.holder;
        if (currentHolder != expectedHolder) return;
        long activePageToken = activity.activePageToken;
        long pageGeneration = this.pageGeneration;
        if (activePageToken != pageGeneration) return;
        long navigationGeneration = expectedHolder.generation;
        long documentGeneration = this.documentGeneration;
        if (navigationGeneration != documentGeneration) return;
        boolean routeReady = expectedHolder.isRouteReadyForUrl();
        if (!routeReady) return;
        boolean active = activity.active;
        if (!active) return;
        // compareTo >= 0 accepts only RESUMED, the highest lifecycle state.
        boolean resumed = activity.getLifecycle().getCurrentState().compareTo(androidx.lifecycle.Lifecycle.State.RESUMED) >= 0;
        if (!resumed) return;
        boolean focused = activity.hasWindowFocus();
        if (!focused) return;
        if (activity.isFinishing()) return;
        if (activity.isDestroyed()) return;
        long delayMs = activity.rendererResetDelayMs;
        Log.i("NativeWebView", "Resetting renderer recovery circuit after stable recovery, delayMs=" + delayMs + " pageGeneration=" + pageGeneration + " documentGeneration=" + documentGeneration);
        // After cancelling any pending reset, the task zeroes the loss window start and both
        // counters.
        activity.cancelRendererResetTask();
        activity.rendererLossWindowStartMs = 0L;
        activity.rendererLossCount = 0;
        activity.rendererCrashCount = 0;
    }
}
