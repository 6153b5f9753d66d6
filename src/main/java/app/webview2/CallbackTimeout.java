package app.webview2;

import android.util.Log;

/**
 * Timeout side of a race with a callback. It shares done with the callback, so only the first one
 * to act runs.
 */
public final class CallbackTimeout implements Runnable {
    public final int kind;
    public final T0.a_2 condition;
    public final String reason;
    public final long requestId;
    public final U0.h_2 done;
    public final T0.a_2 onTimeout;

    public CallbackTimeout(U0.h_2 done, T0.a_2 condition, String reason, long requestId, T0.a_2 onTimeout, int i) {
        this.kind = i;
        this.condition = condition;
        this.reason = reason;
        this.requestId = requestId;
        this.done = done;
        this.onTimeout = onTimeout;
    }

    @Override
    public void run() {
        // Kind 0 times out a foreground visual state request, and any other kind times out a
        // JavaScript callback.
        switch (this.kind) {
            case 0:
                T0.a_2 condition = this.condition;
                U0.h_2 done = this.done;
                if (done.a) return;
                // A false condition returns without setting done, which leaves a later callback
                // free to act.
                if (!((Boolean)condition.a()).booleanValue()) {
                    return;
                }
                // done is set before onTimeout runs, so a callback arriving during it is ignored.
                done.a = true;
                Log.w("NativeWebView", "Foreground visual state callback timeout, reason=" + this.reason + " requestId=" + this.requestId);
                this.onTimeout.a();
                return;
            default:
                T0.a_2 condition2 = this.condition;
                U0.h_2 done2 = this.done;
                if (done2.a) return;
                if (!((Boolean)condition2.a()).booleanValue()) {
                    return;
                }
                done2.a = true;
                Log.w("NativeWebView", "JavaScript callback timeout, reason=" + this.reason + " timeoutMs=" + this.requestId);
                this.onTimeout.a();
                return;
        }
    }
}
