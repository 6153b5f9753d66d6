package app.webview2;

import im.miyu.app.MainActivity;

/**
 * Chooses onSuccess or onFallback from a script result. onFallback may be null, while onSuccess is
 * called without a null check.
 */
public final class ConditionalResultHandler implements T0.l_2 {
    public final NativeWebViewHolder holder;
    public final String key;
    public final T0.a_2 onFallback;
    public final T0.a_2 onSuccess;

    public ConditionalResultHandler(NativeWebViewHolder holder, String key,
                                    T0.a_2 onFallback,
                                    T0.a_2 onSuccess) {
        this.holder = holder;
        this.key = key;
        this.onFallback = onFallback;
        this.onSuccess = onSuccess;
    }

    @Override
    public Object b(Object raw) {
        String result = (String) raw;
        int defaultMode = MainActivity.DEFAULT_MODE;
        NativeWebViewHolder holder = this.holder;
        String key = this.key;
        // A document that is no longer fresh ignores the result and goes straight to the fallback.
        boolean fresh = holder.isFreshDocument(key);
        T0.a_2 onFallback = this.onFallback;
        if (!fresh) {
            if (onFallback != null) {
                onFallback.a();
            }
        } else {
            // Success needs a result matching "true" and a holder ready for the current
            // generation. Anything else falls back.
            boolean isTrue = U0.e_2.a(result, "true");
            if (isTrue && holder.isReadyForCurrentGeneration()) {
                this.onSuccess.a();
            } else if (onFallback != null) {
                onFallback.a();
            }
        }
        return L0.f.c;
    }
}
