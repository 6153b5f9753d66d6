/*
 * Decides how to react to a string result from a script evaluation for one keyed document. It runs
 * onSuccess only when the key still names the holder's fresh document, the result is exactly
 * "true" and the holder is ready for its current generation. In every other case it runs
 * onFallback, if one was given.
 */
package app.webview2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ConditionalResultHandler implements Function1 {
    public final NativeWebViewHolder holder;
    public final String key;
    public final Function0 onFallback;
    public final Function0 onSuccess;

    public ConditionalResultHandler(NativeWebViewHolder holder, String key,
                                    Function0 onFallback,
                                    Function0 onSuccess) {
        this.holder = holder;
        this.key = key;
        this.onFallback = onFallback;
        this.onSuccess = onSuccess;
    }

    @Override
    public Object invoke(Object raw) {
        String result = (String) raw;
        NativeWebViewHolder holder = this.holder;
        String key = this.key;
        // A stale key means the result belongs to an older document, so the result string is not
        // looked at.
        boolean fresh = holder.isFreshDocument(key);
        Function0 onFallback = this.onFallback;
        if (!fresh) {
            if (onFallback != null) {
                onFallback.invoke();
            }
        } else {
            // areEqual compares by content and tolerates null, so a null, "TRUE" or "1" result
            // goes to the fallback.
            boolean isTrue = Intrinsics.areEqual(result, "true");
            if (isTrue && holder.isReadyForCurrentGeneration()) {
                this.onSuccess.invoke();
            } else if (onFallback != null) {
                onFallback.invoke();
            }
        }
        return Unit.INSTANCE;
    }
}
