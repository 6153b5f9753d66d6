package app.webview2;

import android.view.View;

import im.miyu.app.MainActivity;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Returns true only while the activity still has the same destroyCount, the same recovery attempt
 * time, the same holder and the same page token as captured here. The activity must also have
 * pendingReload set, its lifecycle at or above RESUMED, window focus and the error overlay not visible, and
 * must be neither finishing nor destroyed.
 */
public final class ForegroundReadyCheck implements Function0 {
    public final long destroyCount;
    public final MainActivity activity;
    public final long recoveryAttemptTime;
    public final NativeWebViewHolder holder;
    public final long pageToken;

    public ForegroundReadyCheck(long destroyCount, long recoveryAttemptTime, long pageToken, NativeWebViewHolder holder, MainActivity activity) {
        this.destroyCount = destroyCount;
        this.activity = activity;
        this.recoveryAttemptTime = recoveryAttemptTime;
        this.holder = holder;
        this.pageToken = pageToken;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        boolean z;
        MainActivity mainActivity = this.activity;
        long j = this.destroyCount;
        long j2 = mainActivity.destroyCount;
        if (j == j2) {
            long j3 = this.recoveryAttemptTime;
            if (mainActivity.pendingReload && mainActivity.lastRecoveryAttemptTime == j3 && mainActivity.webController == this.holder && mainActivity.activePageToken == this.pageToken && mainActivity.getLifecycle().getCurrentState().compareTo(androidx.lifecycle.Lifecycle.State.RESUMED) >= 0 && mainActivity.hasWindowFocus()) {
                View view = mainActivity.errorOverlay;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("errorOverlay");
                    throw null;
                }
                // 0 is View.VISIBLE, so any visible overlay makes the check false.
                if (view.getVisibility() != 0 && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    z = true;
                    return Boolean.valueOf(z);
                }
            }
        }
        z = false;
        return Boolean.valueOf(z);
    }
}
