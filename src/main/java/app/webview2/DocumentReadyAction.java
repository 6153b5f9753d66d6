/*
 * Wraps one of two deferred main-activity actions as a Kotlin Function0, chosen by kind. Kinds 0
 * and 1 both pass a ForegroundHealthSnapshot's document id, href and optional route-ready nonce to
 * acceptDocumentReady for a WebView holder. Any other kind calls retryLoad and then answers a
 * bridge request as neither accepted nor interactive. target and payload are untyped and are cast
 * according to kind, so the constructor's caller must pair them correctly or invoke throws
 * ClassCastException.
 */
package app.webview2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import app.bridge.BridgeSender;
import im.miyu.app.MainActivity;

import org.json.JSONObject;

public final class DocumentReadyAction implements Function0 {
    public final int kind;
    public final MainActivity activity;
    public final Object target;
    public final Object payload;

    public DocumentReadyAction(MainActivity activity, Object target, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0: {
                    MainActivity activity = this.activity;
                    NativeWebViewHolder holder = (NativeWebViewHolder) this.target;
                    ForegroundHealthSnapshot snapshot = (ForegroundHealthSnapshot) this.payload;
                    // The nonce is passed only when the snapshot reports route-readiness support;
                    // otherwise acceptDocumentReady gets null.
                    Long nonce = snapshot.routeReadinessSupported ? snapshot.routeReadyNonce : null;
                    activity.acceptDocumentReady(holder, snapshot.documentId, snapshot.href, nonce);
                    return Unit.INSTANCE;
                }
                case 1: {
                    MainActivity activity = this.activity;
                    NativeWebViewHolder holder = (NativeWebViewHolder) this.target;
                    ForegroundHealthSnapshot snapshot = (ForegroundHealthSnapshot) this.payload;
                    Long nonce = snapshot.routeReadinessSupported ? snapshot.routeReadyNonce : null;
                    activity.acceptDocumentReady(holder, snapshot.documentId, snapshot.href, nonce);
                    return Unit.INSTANCE;
                }
                default: {
                    MainActivity activity = this.activity;
                    BridgeSender sender = (BridgeSender) this.target;
                    BridgeRequest request = (BridgeRequest) this.payload;
                    // The reload is started before the reply is sent. The reply reuses the
                    // request's id and type so it answers that exact request.
                    activity.retryLoad();
                    sender.resolve(request.id, request.type, new JSONObject().put("accepted", false).put("interactive", false));
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable, including a checked JSONException from put, reaches the caller
            // unchanged rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
