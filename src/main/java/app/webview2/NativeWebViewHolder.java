/*
 * Owns one WebView through a WebViewHost and tracks load and route readiness for the document it
 * shows. Each reset starts a new generation: it increments the counter, clears readyGeneration and
 * the route fields, and marks the page as loading. Readiness counts only when readyGeneration
 * matches the current generation and loading is false, and route readiness also needs a document
 * id and a route href equal to the live URL. suspend pauses and detaches the view, resume restarts
 * it, and destroy tears it down once. Recently retired document ids are kept, capped at 8, so
 * isFreshDocument can reject them.
 */
package app.webview2;

import android.app.Application;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Result;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class NativeWebViewHolder {
    /**
     * Cleared by reset; isRouteReadyForUrl honours it only while the generation check also passes.
     */
    public boolean routeReady;
    public String routeDocumentId;
    public String routeHref;
    public Long routeNonce;
    /**
     * Incremented by every reset, so any readiness recorded under an earlier generation stops
     * matching.
     */
    public long generation;
    /**
     * Null after reset; it must equal generation for isReadyForCurrentGeneration to be true.
     */
    public Long readyGeneration;
    /**
     * Set true by reset; readiness for the current generation is refused while it stays true.
     */
    public boolean loading;
    public boolean pageStarted;
    public boolean pageFinished;
    public Long pageStartedAt;
    public boolean readySignalled;
    public final WebViewHost host;
    /**
     * Insertion-ordered, so iteration starts at the oldest retired id, which trimHistory evicts
     * first.
     */
    public final LinkedHashSet retiredDocumentIds;

    public NativeWebViewHolder(Application application) {
        // Each callback object given to the host is built around this holder, which lets host
        // events act on this holder's state.
        this.host = new WebViewHost(application, new HolderCleanupAction(this, 0), new StateUpdater(this, 0), new StateUpdater(this, 1), new ValueCallbackAdapter(1, this), new HolderCleanupAction(this, 1));
        this.retiredDocumentIds = new LinkedHashSet();
    }

    /**
     * WebView.getUrl may return null, which callers below treat like a blank or about:blank page.
     */
    public final String currentUrl() {
        return this.host.webView.getUrl();
    }

    /**
     * Runs once: destroyed is set on the first call, and later calls return at once. The view is
     * detached first. stopLoading, removeJavascriptInterface and destroy each have their own try,
     * so one failure does not skip the rest.
     */
    public final void destroy() {
        WebViewHost webViewHost = this.host;
        if (webViewHost.destroyed) {
            return;
        }
        webViewHost.destroyed = true;
        // Error tracking is cancelled and dropped before the view is torn down, so it cannot run
        // against a destroyed view.
        NavigationCommitTask cancelTracking = webViewHost.cancelErrorTracking;
        if (cancelTracking != null) {
            cancelTracking.invoke();
        }
        ViewGroup viewGroup = null;
        webViewHost.cancelErrorTracking = null;
        webViewHost.cancelPendingTimeout();
        // Download handling reads host.activity and drops requests while it is null, so nothing
        // reaches the activity after destroy.
        webViewHost.activity = null;
        WebView webView = webViewHost.webView;
        ViewParent parent = webView.getParent();
        if (parent instanceof ViewGroup) {
            viewGroup = (ViewGroup) parent;
        }
        if (viewGroup != null) {
            // The view is removed from its parent before destroy is called on it.
            viewGroup.removeView(webView);
        }
        try {
            webView.stopLoading();
        } catch (Exception e) {
            Log.w("NativeWebView", "Failed to stop WebView while destroying holder", e);
        }
        try {
            webView.removeJavascriptInterface("MiyuBridge");
        } catch (Exception e) {
            Log.w("NativeWebView", "Failed to remove bridge while destroying holder", e);
        }
        try {
            webView.destroy();
        } catch (Exception e) {
            Log.w("NativeWebView", "Failed to destroy WebView holder", e);
        }
    }

    /**
     * Sends a JSON detail holding the level, the severity and the current time in epoch
     * milliseconds. If CustomEvent throws, a plain event with the same name and no detail is sent
     * instead. No result callback is used.
     */
    public final void dispatchMemoryPressure(int level, String severity) throws JSONException {
        evaluateScript(StringsKt.trimIndent("\n      (function () {\n        try {\n          window.dispatchEvent(new CustomEvent('miyu:native-memory-pressure', {\n            detail: " + new JSONObject().put("level", level).put("severity", severity).put("timestamp", System.currentTimeMillis()) + "\n          }));\n        } catch (error) {\n          try { window.dispatchEvent(new Event('miyu:native-memory-pressure')); } catch (fallbackError) {}\n        }\n      })();\n    "), null);
    }

    /**
     * Resets readiness when the current URL is null, matches StringsKt.isBlank, is about:blank, or differs
     * from initialUrl while retarget is set. An asset page is reloaded only when retarget is set
     * and its bootstrap target differs. Any other page is loaded directly only under that same
     * condition.
     */
    public final void ensureBootstrapUrl(String initialUrl, boolean retarget) {
        String target;
        Intrinsics.checkNotNullParameter(initialUrl, "initialUrl");
        String currentUrl = currentUrl();
        // reset(false) does not retire the current document id, unlike the same-URL case in
        // loadUrl.
        if (currentUrl == null || StringsKt.isBlank(currentUrl) || currentUrl.equals("about:blank") || (retarget && !currentUrl.equals(initialUrl))) {
            reset(false);
        }
        // reset changes only holder state, not the page, so the URL read here can still be a real
        // page that needs the branches below.
        WebView webView = this.host.webView;
        String url = webView.getUrl();
        if (url == null || StringsKt.isBlank(url) || url.equals("about:blank")) {
            this.host.navigateBootstrap(initialUrl);
            return;
        }
        Object parsed;
        try {
            parsed = Uri.parse(url);
        } catch (Throwable th) {
            // If Uri.parse throws, a null Uri is passed to AppUrls.isNativeBootUri.
            parsed = new Result.Failure(th);
        }
        if (parsed instanceof Result.Failure) {
            parsed = null;
        }
        if (AppUrls.isNativeBootUri((Uri) parsed)) {
            target = AppUrls.extractAppFragment(url);
            if (retarget && !Intrinsics.areEqual(target, initialUrl)) {
                Log.i("VeloAsset", "native_bootstrap_target_updated target=".concat(WebViewHost.sanitizeUrl(initialUrl)));
                this.host.navigateBootstrap(initialUrl);
                return;
            }
            return;
        }
        if (!retarget || url.equals(initialUrl)) {
            return;
        }
        webView.loadUrl(initialUrl);
    }

    /**
     * A null callback passes null to evaluateJavascript, which discards the result. Otherwise the
     * script's result string is forwarded to callback.invoke.
     */
    public final void evaluateScript(String script, Function1 callback) {
        Intrinsics.checkNotNullParameter(script, "script");
        this.host.webView.evaluateJavascript(script, callback != null ? (value -> callback.invoke(value)) : null);
    }

    /**
     * The nonce is checked only when one is given. For example, nonce null with a matching id and
     * href returns true, while nonce 5 against a stored 4 returns false. Long values are compared
     * by value through Intrinsics.areEqual.
     */
    public final boolean isDocumentReady(String documentId, String href, Long nonce) {
        Intrinsics.checkNotNullParameter(documentId, "documentId");
        Intrinsics.checkNotNullParameter(href, "href");
        return isRouteReadyForUrl() && Intrinsics.areEqual(this.routeDocumentId, documentId) && Intrinsics.areEqual(this.routeHref, href) && (nonce == null || Intrinsics.areEqual(this.routeNonce, nonce));
    }

    /**
     * Returns false for ids matching StringsKt.isBlank and for any id among the last 8 retired by
     * trimHistory.
     */
    public final boolean isFreshDocument(String documentId) {
        Intrinsics.checkNotNullParameter(documentId, "documentId");
        return (StringsKt.isBlank(documentId) || this.retiredDocumentIds.contains(documentId)) ? false : true;
    }

    /**
     * Unhealthy once the host is destroyed or its render process is gone, or when compatActive
     * differs from WebViewKernelManager.isUpgraded in either direction.
     */
    public final boolean isHealthy(Application application) {
        return !this.host.destroyed && !this.host.renderProcessGone && this.host.compatActive == WebViewKernelManager.isUpgraded();
    }

    /**
     * Example: a generation of 3 with readyGeneration 2 returns false, and so does any null
     * readyGeneration.
     */
    public final boolean isReadyForCurrentGeneration() {
        Long ready;
        return !this.loading && (ready = this.readyGeneration) != null && ready.longValue() == this.generation;
    }

    /**
     * Needs routeReady, the current-generation check and a non-blank document id before it
     * compares the stored href with the live URL.
     */
    public final boolean isRouteReadyForUrl() {
        if (this.routeReady && isReadyForCurrentGeneration()) {
            String documentId = this.routeDocumentId;
            if (documentId != null && !StringsKt.isBlank(documentId)) {
                String href = this.routeHref;
                // A routeHref matching StringsKt.isBlank is treated as null, so it can match only when
                // currentUrl() is null.
                if (href == null || StringsKt.isBlank(href)) {
                    href = null;
                }
                if (Intrinsics.areEqual(href, currentUrl())) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void loadUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        // Loading the URL already shown passes true, retiring the current document id before the
        // new generation begins. A different URL resets without retiring it.
        reset(url.equals(currentUrl()));
        this.host.webView.loadUrl(url);
    }

    public final void postToView(Function0 action) {
        // The action runs later on the view's message queue instead of in the caller's frame.
        this.host.webView.post(new RunnableAction(action, 1));
    }

    public final void reset(boolean retireDocument) {
        if (retireDocument) {
            // Must run before routeDocumentId is cleared below, because trimHistory reads it; in
            // the other order nothing would ever be retired.
            trimHistory();
        }
        this.generation++;
        this.readyGeneration = null;
        this.loading = true;
        this.pageStarted = false;
        this.pageFinished = false;
        this.pageStartedAt = null;
        this.routeReady = false;
        this.routeDocumentId = null;
        this.routeHref = null;
        this.routeNonce = null;
        this.readySignalled = false;
    }

    public final void resume() {
        WebViewHost webViewHost = this.host;
        WebView webView = webViewHost.webView;
        webView.onResume();
        // WebView.resumeTimers acts on every WebView in the process, not only this one, and undoes
        // suspend's pauseTimers.
        webView.resumeTimers();
        // Cleared here and set true by suspend.
        webViewHost.bootstrapFinished = false;
        String target = AppUrls.extractAppFragment(webView.getUrl());
        if (target != null) {
            // Only when the current URL yields an app fragment; otherwise no timeout is scheduled.
            webViewHost.schedulePendingTimeout(target);
        }
    }

    public final void suspend(Application application) {
        WebViewHost webViewHost = this.host;
        NavigationCommitTask cancelTracking = webViewHost.cancelErrorTracking;
        if (cancelTracking != null) {
            cancelTracking.invoke();
        }
        // With activity null, host-side handlers such as download handling ignore events while the
        // view is suspended.
        webViewHost.activity = null;
        webViewHost.bootstrapFinished = true;
        webViewHost.cancelPendingTimeout();
        WebView webView = webViewHost.webView;
        webView.onPause();
        webView.pauseTimers();
        ViewParent parent = webView.getParent();
        ViewGroup viewGroup = parent instanceof ViewGroup ? (ViewGroup) parent : null;
        if (viewGroup != null) {
            viewGroup.removeView(webView);
        }
        // Rebases the host's context wrapper onto the application, so the detached view is no
        // longer tied to whatever context it wrapped before.
        webViewHost.contextWrapper.setBaseContext(application);
    }

    // Remembers the current document id as retired, keeping only the 8 most recent ones.
    public final void trimHistory() {
        String documentId = this.routeDocumentId;
        if (documentId != null) {
            // Blank ids are never recorded.
            String retiredId = StringsKt.isBlank(documentId) ? null : documentId;
            if (retiredId != null) {
                LinkedHashSet retired = this.retiredDocumentIds;
                // Re-adding an id already in the set does not move it to the newest position,
                // because LinkedHashSet keeps the first insertion order.
                retired.add(retiredId);
                // Example: when the ninth distinct id is added, the earliest one is removed and 8
                // remain.
                while (retired.size() > 8) {
                    Intrinsics.checkNotNullParameter(retired, "<this>");
                    Iterator it = retired.iterator();
                    if (!it.hasNext()) {
                        throw new NoSuchElementException("Collection is empty.");
                    }
                    retired.remove(it.next());
                }
            }
        }
    }
}
