/*
 * WebViewClient that tracks main-frame navigations by generation and decides which WebView
 * callbacks and errors belong to the page now loading. onPageStarted opens a generation through
 * beginNavigation; onPageCommitVisible and onPageFinished confirm it and signal readiness to the
 * host. Error callbacks go through reportMainFrameError, which drops errors for URLs left behind,
 * ignores late ones after a visible commit, and holds same-URL reload errors for a short delay
 * that a later commit can cancel. currentUrl, recentUrls, generation and the marker fields are
 * shared state that the callbacks read and update on the UI thread. The client also routes
 * requests to the host's asset router, hands external links to the activity, and rebuilds the
 * WebView or shows an error when its renderer is lost, within a budget.
 */
package app.webview2;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.lifecycle.Lifecycle;

import im.miyu.app.MainActivity;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import session.SessionHelper;

import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class NativeWebViewPageClient extends WebViewClient {

    public final WebViewHost host;
    /**
     * Normalized URLs navigated away from, oldest first, capped at 8; callbacks and errors for
     * these URLs are treated as stale.
     */
    public final LinkedHashSet recentUrls;
    /**
     * Normalized URL, without fragment, of the navigation begun most recently.
     */
    public String currentUrl;

    // 当前导航 generation，每次开始新导航时递增。
    public long generation;
    /**
     * Equals generation when a navigation restarted the URL that was already current, i.e. a
     * reload, and null otherwise; errors in that generation are deferred instead of shown at once.
     */
    public Long sameUrlGeneration;
    /**
     * Generation that reached a visible commit or a finished load; errors for the current URL
     * arriving afterwards in that generation are ignored.
     */
    public Long visibleCommitGeneration;
    /**
     * Delay before a deferred same-URL error is reported, which gives a commit time to cancel it.
     */
    public final long reportDelayMs = 1000L;

    /** 当前挂起的 main-frame 错误上报任务，方便页面成功恢复时撤销。 */
    public Runnable pendingReport;
    /**
     * Generation that already has a deferred report scheduled, so a second error in that
     * generation schedules nothing.
     */
    public Long reportedGeneration;

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        // Both overloads hand the URL to the host's asset routing tagged web_view and return its
        // response as is; a null response lets WebView load the resource normally.
        return host.assetRouting.interceptRequest(request.getUrl(), "web_view");
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String urlString) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(urlString, "url");
        StateHolder assetRouting = this.host.assetRouting;
        // A blank URL is passed on as a null Uri instead of being parsed.
        if (StringsKt.isBlank(urlString)) {
            urlString = null;
        }
        return assetRouting.interceptRequest(
            urlString != null ? Uri.parse(urlString) : null,
            "web_view"
        );
    }

    /**
     * Canonical form for every URL comparison in this client: trimmed, blank input as null,
     * fragment removed, e.g. " /page#top " becomes "/page". If rebuilding through Uri throws, the
     * text before the first '#' is used instead.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = StringsKt.trim(url).toString();
        if (trimmed != null) {
            if (trimmed.length() <= 0) {
                trimmed = null;
            }
            if (trimmed != null) {
                try {
                    return Uri.parse(trimmed).buildUpon().fragment(null).build().toString();
                } catch (Exception e) {
                    return StringsKt.substringBefore(trimmed, '#', trimmed);
                }
            }
        }
        return null;
    }

    /**
     * Removes the scheduled deferred report from the main handler, if any, and forgets its
     * generation so a new one can be scheduled.
     */
    public final void clearPendingReport() {
        Runnable runnable = pendingReport;
        if (runnable != null) {
            WebViewHost host = this.host;
            host.mainHandler.removeCallbacks(runnable);
        }
        this.pendingReport = null;
        this.reportedGeneration = null;
    }

    /**
     * Decides whether a commit or finish callback belongs to the current navigation. URLs in
     * recentUrls are stale and rejected. A URL equal to currentUrl matches when the WebView
     * reports no URL or the same one. A URL that is not current but equals the WebView's own URL
     * is adopted by starting a new navigation to it, which raises generation; callers detect that
     * case by comparing generations before and after.
     */
    public final boolean isSameDocumentNavigation(WebView webView, String url) {
        String normalized = normalizeUrl(url);
        if (normalized == null || this.recentUrls.contains(normalized)) {
            return false;
        }

        String viewUrl = normalizeUrl(webView.getUrl());
        String current = this.currentUrl;
        if (normalized.equals(current)) {
            return viewUrl == null || viewUrl.equals(normalized);
        }
        if (normalized.equals(viewUrl)) {
            beginNavigation(normalized);
            return true;
        }
        return false;
    }

    /**
     * Starts a new generation for url and returns it; a null or blank url changes nothing and
     * returns the current generation. Example: with A current and generation 5, starting B puts A
     * into recentUrls, sets generation 6 and leaves sameUrlGeneration null; starting A again
     * instead keeps recentUrls as is and sets both generation and sameUrlGeneration to 6.
     */
    public final long beginNavigation(String url) {
        String normalized = normalizeUrl(url);
        if (normalized == null) {
            return this.generation;
        }

        String previous = this.currentUrl;
        // Any deferred report belongs to the old generation, so it is cancelled before the counter
        // moves.
        clearPendingReport();
        this.generation += 1L;
        if (previous != null && !previous.equals(normalized)) {
            this.recentUrls.add(previous);
            // The oldest entries, by insertion order, are removed until at most 8 remain.
            while (this.recentUrls.size() > 8) {
                Object first = null;
                if (this.recentUrls instanceof List) {
                    List list = (List) this.recentUrls;
                    if (!list.isEmpty()) first = list.get(0);
                } else {
                    Iterator it = this.recentUrls.iterator();
                    if (it.hasNext()) first = it.next();
                }

                String oldest = (String) first;
                if (oldest == null) break;
                this.recentUrls.remove(oldest);
            }
        }
        this.currentUrl = normalized;
        // A URL visited again stops counting as stale.
        this.recentUrls.remove(normalized);
        this.sameUrlGeneration = Intrinsics.areEqual(previous, normalized) ? Long.valueOf(this.generation) : null;
        // The new generation has no visible commit yet, so errors for it are no longer ignored.
        this.visibleCommitGeneration = null;
        return this.generation;
    }

    /**
     * Routes a main-frame error. An error whose URL is in recentUrls and is not current is
     * dropped. For the current URL, an error after a visible commit in this generation is logged
     * and dropped, and an error during a same-URL reload is posted after reportDelayMs, at most
     * once per generation. Anything else, including a null URL, goes straight to the activity's
     * handleMainFrameError.
     */
    public final void reportMainFrameError(String text, String url) {
        String normalized = normalizeUrl(url);
        if (normalized == null || normalized.equals(this.currentUrl) || !this.recentUrls.contains(normalized)) {
            String target = normalizeUrl(url);
            long generation = this.generation;
            if (target != null && target.equals(this.currentUrl)) {
                Long committed = this.visibleCommitGeneration;
                if (committed != null && committed.longValue() == generation) {
                    Log.i("NativeWebView", "Ignoring a late main-frame error after a visible commit, generation=" + generation + " url=" + url);
                    return;
                }
            }

            WebViewHost host = this.host;
            if (target != null && target.equals(this.currentUrl)) {
                Long sameUrl = this.sameUrlGeneration;
                if (sameUrl != null && sameUrl.longValue() == generation) {
                    Long reported = this.reportedGeneration;
                    if (reported == null || reported.longValue() != generation) {
                        // The ObjectRef lets DeferredErrorReport be handed a reference to itself.
                        Ref.ObjectRef reportRef = new Ref.ObjectRef();
                        reportRef.element = new DeferredErrorReport(this, reportRef, generation, target, url, this.host, text);
                        this.reportedGeneration = Long.valueOf(generation);
                        Runnable runnable = (Runnable) reportRef.element;
                        if (runnable == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("report");
                        } else {
                            // Kept in pendingReport so clearPendingReport, called on a commit, a
                            // finished load or a new navigation, can remove it from the handler.
                            this.pendingReport = runnable;
                            host.mainHandler.postDelayed(runnable, this.reportDelayMs);
                        }
                        return;
                    }
                    // A report is already scheduled for this generation, so this later error is
                    // dropped.
                    return;
                }
            }

            MainActivity activity = host.activity;
            if (activity != null) {
                activity.handleMainFrameError(text, url);
            }
        }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        Intrinsics.checkNotNullParameter(view, "view");
        long previousGeneration = this.generation;
        // previousGeneration lets the check below see whether isSameDocumentNavigation adopted a
        // new URL and raised the generation.
        if (!isSameDocumentNavigation(view, url)) {
            return;
        }

        long currentGeneration = this.generation;
        WebViewHost host = this.host;
        if (currentGeneration != previousGeneration) {
            // navigationStarted is sent before navigationReady so the host sees a start for the
            // adopted generation before its ready signal.
            host.navigationStarted.invoke(currentGeneration, Boolean.FALSE);
        }

        this.visibleCommitGeneration = this.generation;
        this.sameUrlGeneration = null;
        clearPendingReport();
        // The second argument is true here and false in onPageFinished, which tells the host which
        // callback signalled ready.
        host.navigationReady.invoke(this.generation, Boolean.TRUE);

        MainActivity activity = host.activity;
        if (activity == null) {
            return;
        }

        PendingMainFrameError deferred = activity.deferredError;
        // A deferred activity error recorded under an older page token is discarded now that a
        // newer page has committed.
        if (deferred != null && deferred.pageGeneration < activity.activePageToken) {
            activity.clearDeferredMainFrameError("superseding_navigation_committed");
        }

        // URLs accepted by isNativeBootUrl only get their visibility refreshed. The lifecycle script,
        // insets and resume apply to other pages only.
        boolean insideApp = MainActivity.isNativeBootUrl(url);
        if (insideApp) {
            activity.refreshWebViewVisibility();
            return;
        }

        String state;
        Lifecycle.State currentState = activity.getLifecycle().getCurrentState();
        Lifecycle.State resumed = Lifecycle.State.RESUMED;
        // Foreground only when the activity is at least RESUMED and its window has focus; the
        // chosen state goes into the lifecycle script.
        boolean hasFocus = currentState.compareTo(resumed) >= 0 && activity.hasWindowFocus();
        if (hasFocus) {
            state = "foreground";
        } else {
            state = "background";
        }
        NativeWebViewHolder holder = activity.webViewHolder;
        if (holder != null) {
            // Wrapping the lifecycle script in an immediately invoked function keeps its local
            // declarations out of the page's global scope.
            String script = "(function () { " + MainActivity.buildLifecycleScript(state) + " })();";
            holder.evaluateScript(script, null);
        }
        activity.refreshWebViewVisibility();
        activity.pushInsetsToWebView();
        activity.checkLegacyWebViewVersion();
        NativeWebViewHolder resumedHolder = activity.webViewHolder;
        if (resumedHolder != null) {
            // The holder is read again after the refresh calls, so the resume uses whichever
            // holder is current at that point.
            activity.resumeWebPage(resumedHolder);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Intrinsics.checkNotNullParameter(view, "view");
        long previousGeneration = this.generation;
        if (!isSameDocumentNavigation(view, url)) {
            return;
        }

        long currentGeneration = this.generation;
        WebViewHost host = this.host;
        if (currentGeneration != previousGeneration) {
            host.navigationStarted.invoke(currentGeneration, Boolean.FALSE);
        }

        Long sameUrl = this.sameUrlGeneration;
        long latestGeneration = this.generation;
        // For a same-URL reload still marked in this generation, a finished load does not mark a
        // commit or cancel the deferred error, so a failed reload is still reported after the
        // delay.
        if (sameUrl == null || sameUrl.longValue() != latestGeneration) {
            this.visibleCommitGeneration = this.generation;
            this.sameUrlGeneration = null;
            clearPendingReport();
        }

        host.navigationReady.invoke(this.generation, Boolean.FALSE);

        MainActivity activity = host.activity;
        if (activity == null) {
            return;
        }

        boolean insideApp = MainActivity.isNativeBootUrl(url);
        if (insideApp) {
            activity.refreshWebViewVisibility();
            return;
        }

        // The token and holder captured here are given to every check and callback built below.
        long token = activity.activePageToken;
        NativeWebViewHolder holder = activity.webViewHolder;
        if (holder != null) {
            ActivityValidityCheck stillCurrent = new ActivityValidityCheck(activity, token, holder);
            SwitchableAction interactive = new SwitchableAction(stillCurrent, 1, activity);
            SwitchableAction retryIfInteractive = new SwitchableAction(interactive, 2, activity);
            // Runs the health probe script with healthProbeTimeoutMs; a timeout is reported as
            // page_finished_health_probe_timeout and a result goes to PageFinishedCallback.
            activity.evaluateWithTimeout(holder,
                MainActivity.buildHealthProbeScript(false),
                "page_finished_health_probe_timeout",
                activity.healthProbeTimeoutMs,
                stillCurrent,
                new PageFinishedCallback(activity, retryIfInteractive, interactive, holder, token),
                retryIfInteractive
            );
        }
        activity.pushInsetsToWebView();
        activity.checkLegacyWebViewVersion();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Intrinsics.checkNotNullParameter(view, "view");
        Uri uri = null;
        if (url != null) {
            Object result;
            // A URL that Uri.parse rejects leaves uri null, so it counts as a non-app URL and the
            // bootstrap timeout is cancelled.
            try {
                result = Uri.parse(url);
            } catch (Throwable t) {
                result = new Result.Failure(t);
            }
            if (!(result instanceof Result.Failure)) {
                uri = (Uri) result;
            }
        }
        boolean isAppUri = AppUrls.isAppUri(uri) || AppUrls.isNativeBootUri(uri);
        WebViewHost host = this.host;
        if (isAppUri) {
            // The bootstrap timeout is scheduled only while bootstrap has not finished, only if
            // none is pending, and only when an app fragment can be extracted from the URL.
            if (!host.bootstrapFinished && host.pendingTimeout == null) {
                String appFragment = AppUrls.extractAppFragment(url);
                if (appFragment != null) {
                    host.schedulePendingTimeout(appFragment);
                }
            }
        } else {
            host.cancelPendingTimeout();
        }

        long navGeneration = beginNavigation(url);
        Long sameUrl = this.sameUrlGeneration;
        // The flag tells the host whether this start reloads the URL that was already current.
        host.navigationStarted.invoke(navGeneration, sameUrl != null && sameUrl.longValue() == navGeneration);

        MainActivity activity = host.activity;
        if (activity == null) {
            return;
        }

        // The pending flags are read before they are cleared, because the deferral decision at the
        // end depends on them.
        boolean wasRecreatePending = activity.pendingRecreate;
        boolean wasReloadPending = activity.pendingReload;
        boolean wasPending = false;
        if (wasRecreatePending || wasReloadPending) {
            wasPending = true;
        }

        activity.pageChangeCount += 1;
        activity.pendingRecreate = false;
        activity.pendingReload = false;
        activity.resetForNewPage();

        // Read after resetForNewPage, so the commit timeout task carries the token in force for
        // the new page.
        long nextToken = activity.activePageToken;
        // A null, blank or about:blank start schedules no commit timeout.
        if (url != null && !StringsKt.isBlank(url) && !url.equals("about:blank")) {
            activity.mainHandler.postDelayed(new GenerationGuardedTask(activity, nextToken, url, 1), activity.commitTimeoutMs);
        }

        boolean overlayHidden = false;
        // After a pending recreate or reload, with the activity resumed, focused and no error
        // overlay showing, later errors are marked deferred.
        if (wasPending) {
            Lifecycle.State currentState = activity.getLifecycle().getCurrentState();
            Lifecycle.State resumed = Lifecycle.State.RESUMED;
            boolean hasFocus = currentState.compareTo(resumed) >= 0 && activity.hasWindowFocus();
            if (hasFocus) {
                View overlay = activity.errorOverlay;
                if (overlay == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("errorOverlay");
                } else {
                    int visibility = overlay.getVisibility();
                    if (visibility != View.VISIBLE) {
                        overlayHidden = true;
                    }
                    if (overlayHidden) {
                        activity.errorDeferred = true;
                    }
                }
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Errors SessionHelper deems ignorable are dropped; a null description becomes a fixed
        // fallback message.
        boolean benign = SessionHelper.isIgnorableError(errorCode, description);
        if (benign) {
            return;
        }

        CharSequence input = description;
        if (description == null) {
            input = "页面加载失败";
        }
        reportMainFrameError(input.toString(), failingUrl);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(error, "error");
        // Subresource failures never reach the page error path; non-ignorable ones are only passed
        // to SessionHelper with their code and description.
        if (!request.isForMainFrame()) {
            boolean benign = SessionHelper.isIgnorableError(error.getErrorCode(), error.getDescription());
            if (!benign) {
                SessionHelper.reportSubresourceError(
                    request.getUrl(),
                    "network_error code=" + error.getErrorCode() + " description=" + error.getDescription()
                );
            }
            return;
        }

        String requestUrl = null;
        Uri url = request.getUrl();
        if (url != null) {
            requestUrl = url.toString();
        }

        boolean benign = SessionHelper.isIgnorableError(error.getErrorCode(), error.getDescription());
        if (benign) {
            return;
        }

        String text;
        CharSequence desc = error.getDescription();
        text = desc != null ? desc.toString() : "页面加载失败";
        reportMainFrameError(text, requestUrl);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(errorResponse, "errorResponse");

        int statusCode = errorResponse.getStatusCode();
        // Only status 400 and above counts as an error; lower codes return without any report.
        if (statusCode < 400) {
            return;
        }

        if (!request.isForMainFrame()) {
            Uri url = request.getUrl();
            String reason = errorResponse.getReasonPhrase();
            if (reason == null) {
                reason = "";
            }
            SessionHelper.reportSubresourceError(url, "http_error status=" + statusCode + " reason=" + reason);
            return;
        }

        String requestUrl = null;
        Uri url = request.getUrl();
        if (url != null) {
            requestUrl = url.toString();
        }

        String rawReason = errorResponse.getReasonPhrase();
        String finalReason = (rawReason != null && !StringsKt.isBlank(rawReason)) ? rawReason : null;

        // The message wraps status and reason in full-width parentheses, e.g. 404 with reason Not
        // Found gives HTTP 404 Not Found inside them; a blank or missing reason leaves just the
        // status.
        StringBuilder sb = new StringBuilder("页面加载失败（HTTP ");
        sb.append(statusCode);

        if (finalReason != null && !StringsKt.isBlank(finalReason)) {
            sb.append(' ');
            sb.append(finalReason);
        }
        sb.append('）');

        reportMainFrameError(sb.toString(), requestUrl);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(detail, "detail");

        WebViewHost host = this.host;
        host.renderProcessGone = true;

        boolean didCrash = detail.didCrash();
        int priority = detail.rendererPriorityAtExit();
        MainActivity activity = host.activity;
        boolean hasCallbackTarget = false;
        if (activity != null) {
            hasCallbackTarget = true;
        }

        Log.e("NativeWebView", "Render process gone, didCrash=" + didCrash + " rendererPriorityAtExit=" + priority + " callbacks=" + hasCallbackTarget);
        MainActivity callbacks = host.activity;
        if (callbacks == null) {
            Log.w("NativeWebView", "Detached pooled WebView render process gone; notifying pool");
            host.destroyDetached.invoke();
            return true;
        }

        boolean isInteractive;
        // Interactive means resumed with window focus, no error overlay showing, and the activity
        // neither finishing nor destroyed.
        if (callbacks.getLifecycle().getCurrentState().compareTo(Lifecycle.State.RESUMED) >= 0 && callbacks.hasWindowFocus()) {
            View overlay = callbacks.errorOverlay;
            if (overlay == null) {
                Intrinsics.throwUninitializedPropertyAccessException("errorOverlay");
                throw null;
            }
            isInteractive = overlay.getVisibility() != View.VISIBLE
                && !callbacks.isFinishing()
                && !callbacks.isDestroyed();
        } else {
            isInteractive = false;
        }

        Log.e("NativeWebView", "WebView render process gone, didCrash=" + didCrash + " rendererPriorityAtExit=" + priority + " interactiveForeground=" + isInteractive);

        callbacks.clearDeferredMainFrameError("render_process_gone");
        callbacks.resetForNewPage();

        NativeWebViewHolder holder = callbacks.webViewHolder;
        String url = holder != null ? holder.currentUrl() : null;
        // Restore URL order: the lost holder's URL after sanitizeUrl, then a non-blank
        // restoredWebViewUrl, then the default app URL.
        String restoredUrl = MainActivity.sanitizeUrl(url);
        if (restoredUrl == null) {
            restoredUrl = callbacks.restoredWebViewUrl;
            String checked = restoredUrl == null || StringsKt.isBlank(restoredUrl) ? null : restoredUrl;
            restoredUrl = checked;
            if (restoredUrl == null) {
                restoredUrl = AppUrls.defaultUrl(callbacks);
            }
        }

        // As in onPageStarted, a pending recreate or reload turns into the deferred error flag.
        boolean wasPending = callbacks.pendingRecreate || callbacks.pendingReload;
        callbacks.pageChangeCount++;
        callbacks.pendingRecreate = false;
        callbacks.pendingReload = false;

        if (wasPending) {
            callbacks.errorDeferred = true;
        }

        callbacks.recordRecoveryAttempt();
        callbacks.cancelPendingLoad();
        // The lost holder is released and the activity is left without a WebView before any
        // rebuild; its URL was already read above.
        NativeWebViewPool.releaseHolder(holder);
        callbacks.webViewHolder = null;
        callbacks.active = false;
        callbacks.cancelRendererResetTask();

        long currentTime = SystemClock.elapsedRealtime();
        long lastReq = callbacks.rendererLossWindowStartMs;
        long expiry = callbacks.rendererLossWindowMs;
        // Counters reset when no window is open (rendererLossWindowStartMs is 0) or the open window is
        // older than rendererLossWindowMs. Later losses do not move the start, so the window is fixed,
        // not sliding.
        boolean withinWindow = (lastReq != 0) && (currentTime - lastReq <= expiry);

        if (!withinWindow) {
            callbacks.rendererLossWindowStartMs = currentTime;
            callbacks.rendererLossCount = 0;
            callbacks.rendererCrashCount = 0;
        }

        // rendererLossCount counts every loss, while rendererCrashCount counts only crashes. The circuit
        // opens when either exceeds its limit, e.g. with maxRendererLosses 3 the fourth loss inside
        // one window shows the error instead of rebuilding.
        int goneCount = callbacks.rendererLossCount + 1;
        callbacks.rendererLossCount = goneCount;
        if (didCrash) {
            callbacks.rendererCrashCount += 1;
        }

        int bootLimit = callbacks.maxRendererCrashes;
        // Both comparisons are strict, so reaching a limit exactly still rebuilds.
        boolean isCrashLimitExceeded = callbacks.rendererCrashCount > bootLimit;

        int failLimit = callbacks.maxRendererLosses;
        boolean isFailureLimitExceeded = callbacks.rendererLossCount > failLimit;

        boolean isCircuitOpen = isCrashLimitExceeded || isFailureLimitExceeded;

        int boot = callbacks.rendererCrashCount;
        int fail = callbacks.rendererLossCount;
        long windowMs = callbacks.rendererLossWindowMs;

        Log.w("NativeWebView", "Renderer recovery budget, gone=" + fail + "/" + failLimit + " crashes=" + boot + "/" + bootLimit + " windowMs=" + windowMs + " circuitOpen=" + isCircuitOpen);

        // 正常恢复路径（未超出配额）
        if (!isCrashLimitExceeded && !isFailureLimitExceeded) {
            // A rebuild happens only in the interactive foreground. Otherwise the URL is kept in
            // rendererLossUrl and errorDeferred is set.
            if (isInteractive) {
                callbacks.rendererLossUrl = null;
                // The pool supplies a holder for restoredUrl; it is attached and made visible
                // before the reload request is posted.
                NativeWebViewHolder newHolder = NativeWebViewPool.acquireHolder(callbacks, callbacks, restoredUrl);
                callbacks.webViewHolder = newHolder;
                callbacks.ensureWebViewAttached();
                callbacks.active = true;
                callbacks.refreshWebViewVisibility();

                // The reload reason records whether the renderer crashed or was terminated without
                // a crash.
                String reason = didCrash ? "render_process_crash" : "render_process_terminated";
                MainActivity.postReloadRequest(callbacks, reason, restoredUrl, true, 0, false, false, 0L, 0L, 1016);
                return true;
            }

            // Not interactive: nothing is rebuilt now; the stored URL and the deferred flag leave
            // recovery for later.
            callbacks.rendererLossUrl = restoredUrl;
            callbacks.errorDeferred = true;
            return true;
        }

        // 超出配额 — 显示错误
        callbacks.rendererLossUrl = restoredUrl;
        callbacks.errorDeferred = true;

        // Title and explanation differ for a crash and for a termination; the renderer priority at
        // exit is passed as the detail text.
        String message = didCrash ? "页面渲染进程崩溃" : "页面渲染进程已终止";
        String prose;
        if (didCrash) {
            prose = "页面渲染进程连续崩溃，已停止自动重建以避免反复黑屏。";
        } else {
            prose = "系统连续终止了页面渲染进程，可能存在内存或资源压力。";
        }

        MainActivity.showError(
            callbacks, message, prose, null, ErrorOverlayUpdateKind.NONE,
            null, "rendererPriorityAtExit=" + priority, new MainActivityCommand(callbacks, 0), 1752
        );
        return true;
    }

    @Override
    public void onSafeBrowsingHit(WebView view, WebResourceRequest request,
                                   int threatType, SafeBrowsingResponse response) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(response, "callback");

        // Every hit is sent back to safety, subframes included; only a main-frame hit also shows
        // an error through the activity.
        SafeBrowsingUtils.goBackToSafety(response);
        if (!request.isForMainFrame()) {
            return;
        }

        MainActivity activity = this.host.activity;
        if (activity == null) {
            return;
        }

        Uri url = request.getUrl();
        activity.handleMainFrameError(
            "检测到不安全页面，已阻止访问",
            url != null ? url.toString() : null
        );
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");

        Uri uri = request.getUrl();
        boolean isMainFrame = request.isForMainFrame();
        WebViewHost host = this.host;

        if (uri != null) {
            if (!isMainFrame) {
                MainActivity activity = host.activity;
                if (activity != null && activity.isExternalUri(uri)) {
                    MainActivity currentActivity = host.activity;
                    if (currentActivity != null && currentActivity.openExternalUri(uri)) {
                        return true;
                    }
                }
                return false;
            }

            if (!AppUrls.isNativeBootUri(uri)) {
                MainActivity activity = host.activity;
                if (activity != null && activity.isExternalUri(uri)) {
                    return activity.openExternalUri(uri);
                }
            }
        }
        return false;
    }

    public NativeWebViewPageClient(WebViewHost host) {
        super();
        this.host = host;
        // LinkedHashSet keeps insertion order, which beginNavigation relies on to remove the
        // oldest URL first.
        this.recentUrls = new LinkedHashSet();
    }
}
