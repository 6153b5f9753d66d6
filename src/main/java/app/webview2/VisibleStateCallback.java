package app.webview2;

import android.util.Log;

import im.miyu.app.MainActivity;

/**
 * Callback side of the race with a CallbackTimeout. The constructor used picks the kind, and the
 * casts below hold because each constructor takes the matching types.
 */
public final class VisibleStateCallback implements T0.l_2 {
    public final int kind;
    public final MainActivity activity;
    public final Object deferredAction;
    public final Object onCommit;
    public final T0.a_2 condition;
    public final U0.h_2 done;

    public VisibleStateCallback(T0.a_2 condition, U0.h_2 done, MainActivity activity, CallbackTimeout deferredAction, T0.a_2 onCommit) {
        this.kind = 0;
        this.condition = condition;
        this.done = done;
        this.activity = activity;
        this.deferredAction = deferredAction;
        this.onCommit = onCommit;
    }

    public VisibleStateCallback(U0.h_2 done, MainActivity activity, CallbackTimeout onCommit, T0.a_2 condition, T0.l_2 deferredAction) {
        this.kind = 1;
        this.done = done;
        this.activity = activity;
        this.onCommit = onCommit;
        this.condition = condition;
        this.deferredAction = deferredAction;
    }

    @Override
    public Object b(Object event) {
        switch (this.kind) {
            case 0:
                long requestId = ((Long)event).longValue();
                T0.a_2 condition = this.condition;
                // Kind 0 checks condition before done, so a false condition leaves the timeout
                // armed.
                if (!((Boolean)condition.a()).booleanValue()) {
                    return L0.f.c;
                }
                U0.h_2 done = this.done;
                if (done.a) return L0.f.c;
                done.a = true;
                MainActivity activity = this.activity;
                // Removing the timeout keeps it from firing after the commit.
                activity.mainHandler.removeCallbacks((CallbackTimeout)this.deferredAction);
                Log.i("NativeWebView", "Foreground visual state committed, requestId=" + requestId);
                activity.refreshWebViewVisibility();
                ((T0.a_2)this.onCommit).a();
                return L0.f.c;
            default:
                String result = (String)event;
                U0.h_2 done2 = this.done;
                if (done2.a) return L0.f.c;
                // Kind 1 claims done and cancels the timeout before checking condition, so a false
                // condition drops the result and no timeout follows.
                done2.a = true;
                this.activity.mainHandler.removeCallbacks((CallbackTimeout)this.onCommit);
                T0.a_2 condition2 = this.condition;
                if (!((Boolean)condition2.a()).booleanValue()) {
                    return L0.f.c;
                }
                ((T0.l_2)this.deferredAction).b(result);
                return L0.f.c;
        }
    }
}
