package app.webview2;

import android.view.View;

import androidx.lifecycle.Lifecycle;

import app.function.Supplier0Callback;
import app.runtime.RecoveryGuard;
import im.miyu.app.MainActivity;

/**
 * Reports ready only if nothing has changed since the snapshot was taken.
 */
public final class ActivityReadyCheck implements Supplier0Callback {
    public final MainActivity activity;
    public final long generation;
    public final long resumeCount;
    public final RecoveryGuard state;
    public final WebController savedState;
    public final long token;

    public ActivityReadyCheck(RecoveryGuard recoveryGuard, long j, MainActivity mainActivity, long j2, WebController webController, long j3) {
        this.state = recoveryGuard;
        this.token = j;
        this.activity = mainActivity;
        this.generation = j2;
        this.savedState = webController;
        this.resumeCount = j3;
    }

    @Override // app.function.Supplier0Callback
    public final Object isActivityReady() {
        int i = MainActivity.DEFAULT_MODE;
        boolean z = false;
        // While the recovery guard is active, the answer is always false.
        if (!this.state.active) {
            MainActivity mainActivity = this.activity;
            // Every captured value must still match, and webController is compared by reference.
            // The lifecycle state must be at least RESUMED and the window must have focus.
            if (this.token == mainActivity.destroyCount && mainActivity.pendingReload && mainActivity.lastRecoveryAttemptTime == this.generation && mainActivity.webController == this.savedState && mainActivity.activePageToken == this.resumeCount && mainActivity.a.c.compareTo(Lifecycle.State.RESUMED) >= 0 && mainActivity.hasWindowFocus()) {
                View view = mainActivity.errorOverlay;
                // A visible error overlay, or a finishing or destroyed activity, also means not
                // ready.
                if (view.getVisibility() != 0 && !mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    z = true;
                }
            }
        }
        return Boolean.valueOf(z);
    }
}
