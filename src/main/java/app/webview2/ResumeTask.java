/*
 * Each run rechecks activity state before acting, since the page may have moved on since the task
 * was created. Mode 0 clears deferred errors no newer than its generation and defers to
 * acceptDocumentReady. Mode 1 checks the holder, page token and URL itself.
 */
package app.webview2;

import im.miyu.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Deferred resume step, tied to the page generation it was created for. Mode 0 comes from the
 * health constructor and holds a ForegroundHealthSnapshot in data. Mode 1 holds the expected URL string in
 * data.
 */
public final class ResumeTask implements Function0 {
    public final int mode;
    public final MainActivity activity;
    public final long generation;
    public final NativeWebViewHolder holder;
    public final Object data;

    public ResumeTask(MainActivity activity, long generation, NativeWebViewHolder holder, ForegroundHealthSnapshot health) {
        this.mode = 0;
        this.activity = activity;
        this.generation = generation;
        this.holder = holder;
        this.data = health;
    }

    public ResumeTask(MainActivity activity, NativeWebViewHolder holder, long generation, String expectedUrl) {
        this.mode = 1;
        this.activity = activity;
        this.holder = holder;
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
                // A deferred main-frame error from this generation or an earlier one is cleared;
                // for example, an error from generation 4 is cleared by a task for 5, but one from
                // generation 6 is kept.
                if (pendingMainFrameError != null && pendingMainFrameError.pageGeneration <= generation) {
                    activity.clearDeferredMainFrameError("healthy_navigation_committed");
                }
                ForegroundHealthSnapshot health = (ForegroundHealthSnapshot) this.data;
                String documentId = health.documentId;
                Long nonce = health.routeReadyNonce;
                // The route-ready nonce is passed only when the page supports route readiness;
                // otherwise null is given.
                Long readyNonce = !health.routeReadinessSupported ? null : nonce;
                String href = health.href;
                NativeWebViewHolder holder = this.holder;
                // Resumes only if the activity accepts this document as ready; the overlay is
                // reset only when the generation is still active and the error is not retryable.
                if (activity.acceptDocumentReady(holder, documentId, href, readyNonce)) {
                    if (activity.activePageToken == generation && !activity.canRetry) {
                        activity.resetErrorOverlay();
                    }
                    activity.resumeWebPage(holder);
                }
                return Unit.INSTANCE;
            }
            default: {
                MainActivity activity = this.activity;
                NativeWebViewHolder current = activity.webViewHolder;
                NativeWebViewHolder holder = this.holder;
                // Stale task: the holder was replaced or a newer page token is active, so nothing
                // is done.
                if (current != holder || activity.activePageToken != this.generation) {
                    return Unit.INSTANCE;
                }
                // Also requires the holder to still show the expected URL. After resuming and
                // reattaching, a deferred error resumes the page; otherwise the load is retried.
                if (Intrinsics.areEqual(holder.currentUrl(), this.data)) {
                    holder.resume();
                    activity.ensureWebViewAttached();
                    activity.refreshWebViewVisibility();
                    activity.pushInsetsToWebView();
                    if (activity.errorDeferred) {
                        activity.resumeWebPage(holder);
                    } else {
                        activity.retryLoad();
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
