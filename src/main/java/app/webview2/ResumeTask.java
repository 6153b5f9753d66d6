package app.webview2;

import im.miyu.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Deferred resume step, tied to the page generation it was created for. Mode 0 comes from the
 * health constructor and holds a WebRuntimeHealth in data. Mode 1 holds the expected URL string in
 * data.
 */
public final class ResumeTask implements Function0 {
    public final int mode;
    public final MainActivity activity;
    public final long generation;
    public final NativeWebViewHolder session;
    public final Object data;

    public ResumeTask(MainActivity activity, long generation, NativeWebViewHolder session, ForegroundHealthSnapshot health) {
        this.mode = 0;
        this.activity = activity;
        this.generation = generation;
        this.session = session;
        this.data = health;
    }

    public ResumeTask(MainActivity activity, NativeWebViewHolder session, long generation, String expectedUrl) {
        this.mode = 1;
        this.activity = activity;
        this.session = session;
        this.generation = generation;
        this.data = expectedUrl;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                MainActivity activity = this.activity;
                PendingMainFrameError pendingMainFrameError = activity.deferredError;
                long generation = this.generation;
                // Clears a deferred error only if it belongs to this generation or an earlier one.
                // A newer page's pending error is left alone.
                if (pendingMainFrameError != null && pendingMainFrameError.pageGeneration <= generation) {
                    activity.clearDeferredMainFrameError("healthy_navigation_committed");
                }
                ForegroundHealthSnapshot webRuntimeHealth = (ForegroundHealthSnapshot) this.data;
                String documentId = webRuntimeHealth.documentId;
                Long nonce = webRuntimeHealth.routeReadyNonce;
                // The ready nonce is passed only when the page reports route readiness support;
                // otherwise null goes through.
                Long readyNonce = !webRuntimeHealth.routeReadinessSupported ? null : nonce;
                String href = webRuntimeHealth.href;
                NativeWebViewHolder session = this.session;
                if (activity.acceptDocumentReady(session, documentId, href, readyNonce)) {
                    // Resets the overlay only if no newer page has started and no retry is
                    // pending.
                    if (activity.activePageToken == generation && !activity.canRetry) {
                        activity.resetErrorOverlay();
                    }
                    activity.resumeWebPage(session);
                }
                return Unit.INSTANCE;
            }
            default: {
                MainActivity activity = this.activity;
                NativeWebViewHolder current = activity.webController;
                NativeWebViewHolder session = this.session;
                // Does nothing if the controller was swapped or a newer page started since this
                // task was queued.
                if (current != session || activity.activePageToken != this.generation) {
                    return Unit.INSTANCE;
                }
                // Resumes only if the controller is still on the expected URL. A navigation
                // elsewhere in the meantime leaves the task without effect.
                if (Intrinsics.areEqual(session.currentUrl(), (String) this.data)) {
                    session.resume();
                    activity.ensureWebViewAttached();
                    activity.refreshWebViewVisibility();
                    activity.pushInsetsToWebView();
                    if (activity.errorDeferred) {
                        activity.resumeWebPage(session);
                    } else {
                        activity.retryLoad();
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
