/*
 * Reports as a Boolean whether a deferred reload may still run for the page state captured when
 * this check was created. The shared recovery guard short-circuits the result to false once it is
 * set. Otherwise, every captured value must still equal the activity's current one, a reload must
 * be pending, and the activity must be resumed, focused, not finishing, not destroyed, and not
 * showing its error overlay.
 */
package app.webview2;

import android.view.View;

import androidx.lifecycle.Lifecycle;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import im.miyu.app.MainActivity;

public final class ActivityReadyCheck implements Function0 {
    public final MainActivity activity;
    public final long recoveryAttemptTime;
    public final long pageToken;
    public final Ref.BooleanRef recoveryGuard;
    public final NativeWebViewHolder holder;
    public final long pageChangeCount;

    public ActivityReadyCheck(Ref.BooleanRef recoveryGuard, long pageChangeCount, MainActivity activity, long recoveryAttemptTime, NativeWebViewHolder holder, long pageToken) {
        this.recoveryGuard = recoveryGuard;
        this.pageChangeCount = pageChangeCount;
        this.activity = activity;
        this.recoveryAttemptTime = recoveryAttemptTime;
        this.holder = holder;
        this.pageToken = pageToken;
    }

    @Override
    public final Object invoke() {
        boolean ready = false;
        // The guard is a shared reference, so a change made elsewhere after creation is seen here.
        if (!this.recoveryGuard.element) {
            MainActivity activity = this.activity;
            // Every captured value must still match, and the holder is compared by reference.
            // The lifecycle state must be at least RESUMED and the window must have focus.
            if (this.pageChangeCount == activity.pageChangeCount && activity.pendingReload && activity.lastRecoveryAttemptTime == this.recoveryAttemptTime && activity.webViewHolder == this.holder && activity.activePageToken == this.pageToken && activity.getLifecycle().getCurrentState().compareTo(Lifecycle.State.RESUMED) >= 0 && activity.hasWindowFocus()) {
                // Even when every captured value matches, a visible error overlay still yields
                // false.
                View overlay = activity.errorOverlay;
                if (overlay.getVisibility() != View.VISIBLE && !activity.isFinishing() && !activity.isDestroyed()) {
                    ready = true;
                }
            }
        }
        return Boolean.valueOf(ready);
    }
}
