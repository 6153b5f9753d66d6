/*
 * Runs one of two jobs picked by kind. Kind 0 is the timeout for a pending WebView pause: when its
 * generation still matches both the pending pause and pauseGeneration, it clears the pending
 * pause. It pauses the WebView only when the activity is neither resumed nor finishing. Any other
 * kind switches the app back to the system WebView, resolves a fresh kernel status and posts an
 * ErrorOverlayUpdateTask to mainHandler.
 */
package app.webview2;

import android.app.Application;
import android.util.Log;
import android.webkit.WebView;

import androidx.lifecycle.Lifecycle;

import im.miyu.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class PauseTimeoutTask implements Runnable {

    /**
     * 0 means pause timeout; any other value means kernel restore.
     */
    public final int kind;
    public final MainActivity activity;
    /**
     * The pause generation for kind 0; for the restore, it is passed unchanged to
     * ErrorOverlayUpdateTask.
     */
    public final long generation;

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = this.activity;
                PendingWebViewPause hostPause = activity.pendingPause;
                if (hostPause != null) {
                    long hostGen = hostPause.generation;
                    long myGen = this.generation;
                    // Acts only if this timeout belongs to the pause still pending and pauseGeneration
                    // has not moved on. The pending pause is then cleared and its timeout runnable
                    // removed.
                    if (hostGen == myGen && activity.pauseGeneration == myGen) {
                        activity.pendingPause = null;
                        // Drops any queued posting of the pause's timeout runnable, so the same
                        // pause is not handled twice.
                        activity.mainHandler.removeCallbacks(hostPause.timeout);

                        boolean foreground = false;
                        // If the activity has returned to RESUMED, the WebView is left running.
                        if (activity.getLifecycle().getCurrentState().compareTo(Lifecycle.State.RESUMED) >= 0) {
                            foreground = true;
                        }
                        if (foreground) {
                            break;
                        }
                        // A finishing or destroyed activity is left alone.
                        if (activity.isFinishing() || activity.isDestroyed()) {
                            break;
                        }

                        NativeWebViewHolder holder = activity.webViewHolder;
                        if (holder != null) {
                            Log.d("NativeWebView", "Pausing WebView after lifecycle quiesce, generation=" + myGen + " source=timeout");
                            WebViewHost webViewHost = holder.host;
                            webViewHost.bootstrapFinished = true;
                            webViewHost.cancelPendingTimeout();
                            WebView webView = webViewHost.webView;
                            webView.onPause();
                            // pauseTimers is process-wide in WebView: it stops layout, parsing and
                            // JavaScript timers for every WebView, not just this one.
                            webView.pauseTimers();
                        }
                    }
                }
                break;
            }
            default: {

                MainActivity activity = this.activity;
                Application app = activity.getApplication();
                Intrinsics.checkNotNullExpressionValue(app, "getApplication(...)");

                boolean isUpgraded = WebViewKernelManager.isUpgraded();
                boolean hasKernel = WebViewKernelManager.hasKernelAvailable(app);
                boolean isCompat = WebViewKernelManager.isCompatKernelForced(app);

                KernelRestoreResult result;
                // Checks run in order, and upgraded wins: with isUpgraded and hasKernel both true,
                // the result is restart_required and the final flag is true, the only case where
                // it is set.
                if (isUpgraded) {
                    WebViewKernelManager.setSystemPreference(app);
                    result = new KernelRestoreResult(true, "restart_required", "已切回系统 WebView，重启后生效", true);
                } else if (hasKernel) {
                    WebViewKernelManager.setSystemPreference(app);
                    result = new KernelRestoreResult(true, "restored", "已切回系统 WebView", false);
                } else if (isCompat) {
                    WebViewKernelManager.setSystemPreference(app);
                    result = new KernelRestoreResult(true, "restored", "已切回系统 WebView", false);
                } else {
                    // With no upgrade, no kernel and no compat mode, no preference is written and
                    // the result's first value is false.
                    result = new KernelRestoreResult(false, "system_already_active", "当前已在使用系统 WebView", false);
                }

                Application statusApp = activity.getApplication();
                Intrinsics.checkNotNullExpressionValue(statusApp, "getApplication(...)");
                // Resolved after the preference write so the posted status reflects the switch.
                KernelPrepareResult newStatus = WebViewKernelManager.resolveStatus(statusApp, activity.forceKernelUpdate);
                activity.mainHandler.post(new ErrorOverlayUpdateTask(this.generation, activity, newStatus, result));
            }
        }
    }

    public PauseTimeoutTask(MainActivity activity, long generation, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.generation = generation;
    }

}
