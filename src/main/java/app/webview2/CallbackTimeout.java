/*
 * Runs on a handler when a wait for a callback expires, and fires onTimeout at most once. The done
 * flag is shared with the matching success callback, so whichever sets it first wins and the other
 * returns early. kind 0 logs a foreground visual-state timeout, and any other kind logs a
 * JavaScript callback timeout.
 */
package app.webview2;

import android.util.Log;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class CallbackTimeout implements Runnable {
    public final int kind;
    public final Function0 condition;
    public final String reason;
    public final long requestId;
    public final Ref.BooleanRef done;
    public final Function0 onTimeout;

    public CallbackTimeout(Ref.BooleanRef done, Function0 condition, String reason, long requestId, Function0 onTimeout, int kind) {
        this.kind = kind;
        this.condition = condition;
        this.reason = reason;
        this.requestId = requestId;
        this.done = done;
        this.onTimeout = onTimeout;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                if (this.done.element) return;
                // If condition is false, the timeout is dropped without setting done, so a later
                // success callback can still run.
                if (!((Boolean)this.condition.invoke()).booleanValue()) {
                    return;
                }
                this.done.element = true;
                Log.w("NativeWebView", "Foreground visual state callback timeout, reason=" + this.reason + " requestId=" + this.requestId);
                this.onTimeout.invoke();
                return;
            default:
                if (this.done.element) return;
                if (!((Boolean)this.condition.invoke()).booleanValue()) {
                    return;
                }
                this.done.element = true;
                Log.w("NativeWebView", "JavaScript callback timeout, reason=" + this.reason + " timeoutMs=" + this.requestId);
                this.onTimeout.invoke();
                return;
        }
    }
}
