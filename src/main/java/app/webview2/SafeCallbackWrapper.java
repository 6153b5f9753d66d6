/*
 * Wraps a callback and chooses its behaviour by kind. Kind 0 runs the callback only if it is
 * non-null. Any other kind runs it while catching and logging an Exception under the startup tag,
 * so the failure does not reach the caller.
 */
package app.webview2;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SafeCallbackWrapper implements Function0 {
    public final int kind;
    public final Function0 delegate;

    public SafeCallbackWrapper(Function0 delegate, int kind) {
        this.kind = kind;
        this.delegate = delegate;
    }

    @Override
    public Object invoke() {
        Function0 callback = this.delegate;
        switch (kind) {
            case 0: {
                if (callback != null) {
                    callback.invoke();
                }
                break;
            }
            default: {
                try {
                    // Only Exceptions are caught here, so Errors still propagate.
                    callback.invoke();
                } catch (Exception e) {
                    Log.e("NativeWebViewStartup", "WebView startup callback failed", e);
                }
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
