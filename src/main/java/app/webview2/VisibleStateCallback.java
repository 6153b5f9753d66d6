/*
 * Success callback paired with a CallbackTimeout through a shared done flag, so only one of the
 * two acts. kind 0 handles a committed foreground visual state, identified by a Long request id.
 * kind 1 handles a String result. The constructor used sets the kind and decides which of
 * deferredAction and onCommit holds the timeout.
 */
package app.webview2;

import android.util.Log;

import im.miyu.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class VisibleStateCallback implements Function1 {
    public final int kind;
    public final MainActivity activity;
    public final Object deferredAction;
    public final Object onCommit;
    public final Function0 condition;
    public final Ref.BooleanRef done;

    public VisibleStateCallback(Function0 condition, Ref.BooleanRef done, MainActivity activity, CallbackTimeout deferredAction, Function0 onCommit) {
        this.kind = 0;
        this.condition = condition;
        this.done = done;
        this.activity = activity;
        this.deferredAction = deferredAction;
        this.onCommit = onCommit;
    }

    public VisibleStateCallback(Ref.BooleanRef done, MainActivity activity, CallbackTimeout onCommit, Function0 condition, Function1 deferredAction) {
        this.kind = 1;
        this.done = done;
        this.activity = activity;
        this.onCommit = onCommit;
        this.condition = condition;
        this.deferredAction = deferredAction;
    }

    @Override
    public Object invoke(Object event) {
        switch (this.kind) {
            case 0:
                long requestId = ((Long)event).longValue();
                Function0 condition = this.condition;
                // In kind 0 the condition is checked before done, so a call that fails it leaves
                // done unset and the timeout still armed.
                if (!((Boolean)condition.invoke()).booleanValue()) {
                    return Unit.INSTANCE;
                }
                Ref.BooleanRef done = this.done;
                if (done.element) return Unit.INSTANCE;
                done.element = true;
                MainActivity activity = this.activity;
                // Removing the pending timeout keeps it from firing after the commit has been
                // handled.
                activity.mainHandler.removeCallbacks((CallbackTimeout)this.deferredAction);
                Log.i("NativeWebView", "Foreground visual state committed, requestId=" + requestId);
                activity.refreshWebViewVisibility();
                ((Function0)this.onCommit).invoke();
                return Unit.INSTANCE;
            default:
                String result = (String)event;
                if (this.done.element) return Unit.INSTANCE;
                // In kind 1, done is set and the timeout removed before the condition check, so a
                // result that fails the condition still ends the wait with no action.
                this.done.element = true;
                this.activity.mainHandler.removeCallbacks((CallbackTimeout)this.onCommit);
                if (!((Boolean)this.condition.invoke()).booleanValue()) {
                    return Unit.INSTANCE;
                }
                ((Function1)this.deferredAction).invoke(result);
                return Unit.INSTANCE;
        }
    }
}
