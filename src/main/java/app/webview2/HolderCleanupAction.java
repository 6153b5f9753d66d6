/*
 * Deferred cleanup for one WebView holder: mode 0 resets it with false, and any other mode hands
 * it to the pool's detached-holder teardown.
 */
package app.webview2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class HolderCleanupAction implements Function0 {
    public final int mode;
    public final NativeWebViewHolder holder;

    public HolderCleanupAction(NativeWebViewHolder holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }

    @Override
    public final Object invoke() {
        NativeWebViewHolder holder = this.holder;
        switch (this.mode) {
            case 0:
                holder.reset(false);
                return Unit.INSTANCE;
            default:
                // Both modes return Unit, which fits the no-argument Function0 shape.
                NativeWebViewPool.destroyDetachedHolder(holder);
                return Unit.INSTANCE;
        }
    }
}
