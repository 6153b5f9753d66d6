/*
 * Finishes a visual-ready wait. When the state check passes, it records that the wait ended,
 * cancels the pending timeout runnable on the main handler and reports the reason and the
 * timed-out flag to the activity. When the check fails it does nothing beyond returning Unit.
 */
package app.webview2;

import android.os.Handler;

import im.miyu.app.MainActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class TimeoutFinishCallback implements Function2 {
    public final Function0 stateSource;
    public final Ref.BooleanRef timeoutFlag;
    public final MainActivity activity;
    public final Ref.ObjectRef timeoutRef;
    public final NativeWebViewHolder holder;
    public final long timeoutId;

    public TimeoutFinishCallback(Function0 stateSource, Ref.BooleanRef timeoutFlag, MainActivity activity, Ref.ObjectRef timeoutRef, NativeWebViewHolder holder, long timeoutId) {
        this.stateSource = stateSource;
        this.timeoutFlag = timeoutFlag;
        this.activity = activity;
        this.timeoutRef = timeoutRef;
        this.holder = holder;
        this.timeoutId = timeoutId;
    }

    @Override
    public final Object invoke(Object reasonValue, Object timedOutValue) {
        String reason = (String) reasonValue;
        boolean timedOut = ((Boolean) timedOutValue).booleanValue();
        Intrinsics.checkNotNullParameter(reason, "reason");
        // stateSource decides whether this completion still applies. If it does not, the flag is
        // untouched and the timeout stays scheduled.
        if (((Boolean) this.stateSource.invoke()).booleanValue()) {
            this.timeoutFlag.element = true;
            MainActivity activity = this.activity;
            Handler mainHandler = activity.mainHandler;
            Object timeout = this.timeoutRef.element;
            // timeoutRef is filled after this callback is built. Completing before it is set
            // throws Kotlin's uninitialized-property error for "timeout".
            if (timeout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("timeout");
                throw null;
            }
            mainHandler.removeCallbacks((Runnable) timeout);
            // The timeout is removed first, so it cannot fire a second completion after this
            // report.
            activity.handleResumeVisualReady(this.holder, this.timeoutId, reason, timedOut);
        }
        return Unit.INSTANCE;
    }
}
