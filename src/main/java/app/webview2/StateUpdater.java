package app.webview2;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Mode 0 starts tracking a new navigation with the given nonce. Other modes mark that navigation
 * ready when a matching nonce reports back.
 */
public final class StateUpdater implements Function2 {
    public final int mode;
    public final WebController session;

    public StateUpdater(WebController session, int mode) {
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
                WebController webController = this.session;
                // A true flag trims history and also sets routeFailed. A later ready report must
                // then confirm route readiness.
                if (booleanValue) {
                    webController.trimHistory();
                }
                webController.navigationGeneration++;
                webController.readyGeneration = null;
                webController.reloadPending = true;
                webController.bootstrapped = true;
                webController.routeFailed = booleanValue;
                webController.readyNonce = l;
                webController.committed = false;
                webController.documentId = null;
                webController.href = null;
                webController.routeNonce = null;
                webController.destroyed = false;
                return Unit.INSTANCE;
            default:
                long longValue = l.longValue();
                boolean routeReady = ((Boolean) flag).booleanValue();
                WebController controller = this.session;
                if (controller.bootstrapped) {
                    Long readyNonce = controller.readyNonce;
                    // The nonce must match the one recorded at start. For example, with nonce 7
                    // recorded and routeFailed true, a report of 7 with routeReady false leaves
                    // the navigation pending.
                    if (readyNonce != null && readyNonce.longValue() == longValue && (!controller.routeFailed || routeReady)) {
                        controller.reloadPending = false;
                        controller.bootstrapped = false;
                        controller.routeFailed = false;
                        controller.readyGeneration = Long.valueOf(controller.navigationGeneration);
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
