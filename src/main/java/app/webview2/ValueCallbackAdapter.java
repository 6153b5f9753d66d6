package app.webview2;

import im.miyu.app.MainActivity;

/**
 * One callback type whose behaviour is chosen by kind. target must be the type that kind casts it
 * to, or a ClassCastException follows.
 */
public final class ValueCallbackAdapter implements T0.l_2 {
    public final int kind;
    public final Object target;

    public ValueCallbackAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Always uses kind 0, and the activity argument is not stored.
     */
    public ValueCallbackAdapter(BackNavigationCallback target, MainActivity ignoredActivity) {
        this(0, target);
    }

    @Override
    public Object b(Object raw) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0: {
                String jsonResult = (String) raw;
                int defaultMode = MainActivity.DEFAULT_MODE;
                Boolean parsed = MainActivity.parseHandledResult(jsonResult);
                BackNavigationCallback callback = (BackNavigationCallback) target;
                callback.b(parsed);
                L0.f unit = L0.f.c;
                return unit;
            }
            case 1: {
                Long nonce = (Long) raw;
                // rejects a null nonce
                nonce.getClass();
                NativeWebViewHolder holder = (NativeWebViewHolder) target;
                // The nonce is kept only once the holder has bootstrapped, and earlier values are
                // dropped.
                if (holder.bootstrapped) holder.readyNonce = nonce;
                L0.f unit = L0.f.c;
                return unit;
            }
            case 2: {
                String js = (String) raw;
                U0.e_2.e(js, "js");
                ((WebViewHost) target).webView.evaluateJavascript(js, null);
                L0.f unit = L0.f.c;
                return unit;
            }
            default: {
                M0.d_2 collection = (M0.d_2) target;
                // Printing a self-reference as a marker avoids recursing into the collection
                // forever.
                if (raw == collection) return "(this Collection)";
                return String.valueOf(raw);
            }
        }
    }
}
