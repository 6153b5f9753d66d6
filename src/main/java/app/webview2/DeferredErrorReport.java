package app.webview2;

import android.util.Log;

import im.miyu.app.MainActivity;

import java.util.Objects;

import kotlin.jvm.internal.Ref;

/**
 * Reports a main-frame error later, but only if nothing has superseded it.
 */
public final class DeferredErrorReport implements Runnable {
    public final NativeWebViewClient2 state;
    public final Ref.ObjectRef report;
    public final long generation;
    public final String expectedUrl;
    public final String failingUrl;
    public final WebViewHost owner;
    public final String errorMessage;

    public DeferredErrorReport(NativeWebViewClient2 state, Ref.ObjectRef report, long generation, String expectedUrl, String failingUrl, WebViewHost owner, String errorMessage) {
        this.state = state;
        this.report = report;
        this.generation = generation;
        this.expectedUrl = expectedUrl;
        this.failingUrl = failingUrl;
        this.owner = owner;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        NativeWebViewClient2 nativeWebViewClient = state;
        // newPendingReport runs first and clears the pending report even when a later check fails,
        // so this report fires at most once. The error is sent only if the generation is
        // unchanged, no visible commit was recorded for it, and the current URL still equals
        // expectedUrl.
        if (newPendingReport(nativeWebViewClient, report, generation) &&
            nativeWebViewClient.generation == generation &&
            !isGenerationReported(nativeWebViewClient, generation) &&
            Objects.equals(nativeWebViewClient.currentUrl, expectedUrl)) {
            // This is cleared before reporting. With a null activity the state is still cleared,
            // but nothing is reported.
            nativeWebViewClient.sameUrlGeneration = null;
            Log.w("NativeWebView", "Reporting deferred same-URL main-frame error after no visible commit, generation=" + generation + " url=" + failingUrl);
            MainActivity activity = owner.activity;
            if (activity != null) {
                activity.handleMainFrameError(errorMessage, failingUrl);
            }
        }
    }

    // Clears the pending report when it is still this one for the same generation.
    private static boolean newPendingReport(NativeWebViewClient2 nativeWebViewClient, Ref.ObjectRef reportHolder, long generation) {
        // Identity comparison, so an equal but different holder does not match.
        if (nativeWebViewClient.pendingReport == reportHolder.element) {
            Long l = nativeWebViewClient.reportedGeneration;
            if (l != null) {
                long currentReportGeneration = l.longValue();
                if (currentReportGeneration == generation) {
                    nativeWebViewClient.pendingReport = null;
                    nativeWebViewClient.reportedGeneration = null;
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isGenerationReported(NativeWebViewClient2 nativeWebViewClient, long generation) {
        // A null visible commit generation counts as not committed.
        Long visibleCommitGeneration = nativeWebViewClient.visibleCommitGeneration;
        return visibleCommitGeneration != null && visibleCommitGeneration.longValue() == generation;
    }
}
