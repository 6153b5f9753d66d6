package app.webview2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Mode 0 resets the controller with false. Every other mode destroys it as a detached pool holder.
 */
public final class ActionTask2 implements Function0 {
    public final int mode;
    public final NativeWebViewHolder session;

    public ActionTask2(NativeWebViewHolder session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override
    public final Object invoke() {
        NativeWebViewHolder webController = this.session;
        switch (this.mode) {
            case 0:
                webController.reset(false);
                return Unit.INSTANCE;
            default:
                NativeWebViewPool.destroyDetachedHolder(webController);
                return Unit.INSTANCE;
        }
    }
}
