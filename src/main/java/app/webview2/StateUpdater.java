/*
 * Updates a holder's load state from two events. Mode 0 marks a page start with its nonce, and
 * other modes mark the page ready when the reported nonce matches that start.
 */
package app.webview2;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class StateUpdater implements Function2 {
    public final int mode;
    public final NativeWebViewHolder holder;

    public StateUpdater(NativeWebViewHolder holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }

    @Override
    public final Object invoke(Object value, Object flag) {
        // value must be a non-null Long nonce and flag a non-null Boolean, or the unboxing throws.
        Long nonce = (Long) value;
        switch (this.mode) {
            case 0:
                nonce.getClass();
                boolean sameUrlReload = ((Boolean) flag).booleanValue();
                NativeWebViewHolder holder = this.holder;
                if (sameUrlReload) {
                    holder.trimHistory();
                }
                holder.generation++;
                holder.readyGeneration = null;
                holder.loading = true;
                holder.pageStarted = true;
                // A same-URL reload trims history and starts with pageFinished set, which makes
                // the ready check below demand routeReady.
                holder.pageFinished = sameUrlReload;
                holder.pageStartedAt = nonce;
                holder.routeReady = false;
                holder.routeDocumentId = null;
                holder.routeHref = null;
                holder.routeNonce = null;
                holder.readySignalled = false;
                return Unit.INSTANCE;
            default:
                long reportedNonce = nonce.longValue();
                boolean routeReady = ((Boolean) flag).booleanValue();
                NativeWebViewHolder readyHolder = this.holder;
                if (readyHolder.pageStarted) {
                    Long readyNonce = readyHolder.pageStartedAt;
                    // Example: a start with nonce 7 and pageFinished true ignores a ready report
                    // of (7, false), while (7, true) completes and copies generation into
                    // readyGeneration; any other nonce is ignored.
                    if (readyNonce != null && readyNonce.longValue() == reportedNonce && (!readyHolder.pageFinished || routeReady)) {
                        readyHolder.loading = false;
                        readyHolder.pageStarted = false;
                        readyHolder.pageFinished = false;
                        readyHolder.readyGeneration = Long.valueOf(readyHolder.generation);
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
