package app.webview2;

import android.view.View;

import androidx.lifecycle.Lifecycle;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import im.miyu.app.MainActivity;

/**
 * Reports ready only if nothing has changed since the snapshot was taken.
 */
public final class ActivityReadyCheck implements Function0 {
    public final MainActivity activity;
    public final long generation;
    public final long resumeCount;
    public final Ref.BooleanRef state;
    public final NativeWebViewHolder savedState;
    public final long token;

    public ActivityReadyCheck(Ref.BooleanRef recoveryGuard, long j, MainActivity mainActivity, long j2, NativeWebViewHolder webController, long j3) {
        this.state = recoveryGuard;
        this.token = j;
        this.activity = mainActivity;
        this.generation = j2;
        this.savedState = webController;
        this.resumeCount = j3;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        boolean z = false;
        // While the recovery guard is active, the answer is always false.
        if (!this.state.element) {
            MainActivity mainActivity = this.activity;
            // Every captured value must still match, and webController is compared by reference.
            // The lifecycle state must be at least RESUMED and the window must have focus.
            if (this.token == mainActivity.destroyCount && mainActivity.pendingReload && mainActivity.lastRecoveryAttemptTime == this.generation && mainActivity.webController == this.savedState && mainActivity.activePageToken == this.resumeCount && mainActivity.getLifecycle().getCurrentState().compareTo(Lifecycle.State.RESUMED) >= 0 && mainActivity.hasWindowFocus()) {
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
