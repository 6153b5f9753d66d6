package app.webview2;

import android.view.View;

import im.miyu.app.MainActivity;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Returns true only while the activity still has the same pageChangeCount, the same recovery attempt
 * time, the same holder and the same page token as captured here. The activity must also have
 * pendingReload set, its lifecycle at or above RESUMED, window focus and the error overlay not visible, and
 * must be neither finishing nor destroyed.
 */
public final class ForegroundReadyCheck implements Function0 {
    public final long pageChangeCount;
    public final MainActivity activity;
    public final long recoveryAttemptTime;
    public final NativeWebViewHolder holder;
    public final long pageToken;

    public ForegroundReadyCheck(long pageChangeCount, long recoveryAttemptTime, long pageToken, NativeWebViewHolder holder, MainActivity activity) {
        this.pageChangeCount = pageChangeCount;
        this.activity = activity;
        this.recoveryAttemptTime = recoveryAttemptTime;
        this.holder = holder;
        this.pageToken = pageToken;
    }

    @Override
    public final Object invoke() {
        boolean ready;
        MainActivity activity = this.activity;
        if (this.pageChangeCount == activity.pageChangeCount) {
            if (activity.pendingReload && activity.lastRecoveryAttemptTime == this.recoveryAttemptTime && activity.webViewHolder == this.holder && activity.activePageToken == this.pageToken && activity.getLifecycle().getCurrentState().compareTo(androidx.lifecycle.Lifecycle.State.RESUMED) >= 0 && activity.hasWindowFocus()) {
                View overlay = activity.errorOverlay;
                if (overlay == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("errorOverlay");
                    throw null;
                }
                // Any visible overlay makes the check false.
                if (overlay.getVisibility() != View.VISIBLE && !activity.isFinishing() && !activity.isDestroyed()) {
                    ready = true;
                    return Boolean.valueOf(ready);
                }
            }
        }
        ready = false;
        return Boolean.valueOf(ready);
    }
}
