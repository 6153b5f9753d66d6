/*
 * Function1 adapter whose kind decides how the incoming value is used. Kind 0 parses a script
 * result for a back-navigation callback, kind 1 records a page-start value on a holder, and kind 2
 * evaluates a script in a host's WebView. Any other kind renders a collection element as text.
 */
package app.webview2;

import im.miyu.app.MainActivity;

import kotlin.Unit;
import kotlin.collections.AbstractCollection;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ValueCallbackAdapter implements Function1 {
    public final int kind;
    public final Object target;

    public ValueCallbackAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * This overload always uses kind 0, and the activity argument is not stored.
     */
    public ValueCallbackAdapter(BackNavigationCallback target, MainActivity ignoredActivity) {
        this(0, target);
    }

    @Override
    public Object invoke(Object raw) {
        int kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0: {
                String jsonResult = (String) raw;
                // The raw script result goes through parseHandledResult, and its Boolean is handed
                // to the callback unchanged.
                Boolean parsed = MainActivity.parseHandledResult(jsonResult);
                BackNavigationCallback callback = (BackNavigationCallback) target;
                callback.invoke(parsed);
                return Unit.INSTANCE;
            }
            case 1: {
                Long nonce = (Long) raw;
                // rejects a null nonce
                nonce.getClass();
                NativeWebViewHolder holder = (NativeWebViewHolder) target;
                // pageStartedAt is set only while pageStarted is true; otherwise the value is
                // dropped.
                if (holder.pageStarted) holder.pageStartedAt = nonce;
                return Unit.INSTANCE;
            }
            case 2: {
                String js = (String) raw;
                // js must be non-null. It is evaluated with a null result callback, so whatever
                // the script returns is discarded.
                Intrinsics.checkNotNullParameter(js, "js");
                ((WebViewHost) target).webView.evaluateJavascript(js, null);
                return Unit.INSTANCE;
            }
            default: {
                AbstractCollection collection = (AbstractCollection) target;
                // A collection that contains itself prints a placeholder instead of recursing into
                // itself.
                if (raw == collection) return "(this Collection)";
                return String.valueOf(raw);
            }
        }
    }
}
