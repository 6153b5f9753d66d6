package app.webview2;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Mode 0 starts tracking a new navigation with the given nonce. Other modes mark that navigation
 * ready when a matching nonce reports back.
 */
public final class StateUpdater implements Function2 {
    public final int mode;
    public final NativeWebViewHolder session;

    public StateUpdater(NativeWebViewHolder session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override
    public final Object invoke(Object value, Object flag) {
        int i = this.mode;
        Long l = (Long) value;
        switch (i) {
            case 0:
                l.getClass();
                boolean booleanValue = ((Boolean) flag).booleanValue();
                NativeWebViewHolder webController = this.session;
                // A true flag trims history and also sets routeFailed. A later ready report must
                // then confirm route readiness.
                if (booleanValue) {
                    webController.trimHistory();
                }
                webController.generation++;
                webController.readyGeneration = null;
                webController.loading = true;
                webController.pageStarted = true;
                webController.pageFinished = booleanValue;
                webController.pageStartedAt = l;
                webController.routeReady = false;
                webController.routeDocumentId = null;
                webController.routeHref = null;
                webController.routeNonce = null;
                webController.readySignalled = false;
                return Unit.INSTANCE;
            default:
                long longValue = l.longValue();
                boolean routeReady = ((Boolean) flag).booleanValue();
                NativeWebViewHolder controller = this.session;
                if (controller.pageStarted) {
                    Long readyNonce = controller.pageStartedAt;
                    // The nonce must match the one recorded at start. For example, with nonce 7
                    // recorded and routeFailed true, a report of 7 with routeReady false leaves
                    // the navigation pending.
                    if (readyNonce != null && readyNonce.longValue() == longValue && (!controller.pageFinished || routeReady)) {
                        controller.loading = false;
                        controller.pageStarted = false;
                        controller.pageFinished = false;
                        controller.readyGeneration = Long.valueOf(controller.generation);
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
