package app.webview2;

import android.util.Log;

import im.miyu.app.MainActivity;

import java.util.Objects;

import kotlin.jvm.internal.Ref;

/**
 * Reports a main-frame error later, but only if nothing has superseded it.
 */
public final class DeferredErrorReport implements Runnable {
    public final NativeWebViewPageClient client;
    public final Ref.ObjectRef report;
    public final long generation;
    public final String expectedUrl;
    public final String failingUrl;
    public final WebViewHost host;
    public final String errorMessage;

    public DeferredErrorReport(NativeWebViewPageClient client, Ref.ObjectRef report, long generation, String expectedUrl, String failingUrl, WebViewHost host, String errorMessage) {
        this.client = client;
        this.report = report;
        this.generation = generation;
        this.expectedUrl = expectedUrl;
        this.failingUrl = failingUrl;
        this.host = host;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        // takePendingReport runs first and clears the pending report even when a later check fails,
        // so this report fires at most once. The error is sent only if the generation is
        // unchanged, no visible commit was recorded for it, and the current URL still equals
        // expectedUrl.
        if (takePendingReport(client, report, generation) &&
            client.generation == generation &&
            !hasVisibleCommit(client, generation) &&
            Objects.equals(client.currentUrl, expectedUrl)) {
            // This is cleared before reporting. With a null activity the state is still cleared,
            // but nothing is reported.
            client.sameUrlGeneration = null;
            Log.w("NativeWebView", "Reporting deferred same-URL main-frame error after no visible commit, generation=" + generation + " url=" + failingUrl);
            MainActivity activity = host.activity;
            if (activity != null) {
                activity.handleMainFrameError(errorMessage, failingUrl);
            }
        }
    }

    // Clears the pending report when it is still this one for the same generation.
    private static boolean takePendingReport(NativeWebViewPageClient client, Ref.ObjectRef reportHolder, long generation) {
        // Identity comparison, so an equal but different holder does not match.
        if (client.pendingReport == reportHolder.element) {
            Long reportedGeneration = client.reportedGeneration;
            if (reportedGeneration != null) {
                long currentReportGeneration = reportedGeneration.longValue();
                if (currentReportGeneration == generation) {
                    client.pendingReport = null;
                    client.reportedGeneration = null;
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasVisibleCommit(NativeWebViewPageClient client, long generation) {
        // A null visible commit generation counts as not committed.
        Long visibleCommitGeneration = client.visibleCommitGeneration;
        return visibleCommitGeneration != null && visibleCommitGeneration.longValue() == generation;
    }
}
