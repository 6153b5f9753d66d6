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

import L0.c_2;
import T0.a_2;
import T0.l_2;
import U0.e_2;
import b1.g_2;
import b1.h_2;

/**
 * Owns one WebViewHost and tracks readiness for each load. Each reset increments generation, and
 * readiness counts only when readyGeneration matches it.
 */
public final class NativeWebViewHolder {
    public boolean routeReady;
    public String routeDocumentId;
    public String routeHref;
    public Long routeNonce;
    public long generation;
    public Long readyGeneration;
    public boolean loading;
    public boolean pageStarted;
    public boolean pageFinished;
    public Long pageStartedAt;
    public boolean readySignalled;
    public final WebViewHost host;
    public final LinkedHashSet retiredDocumentIds;

    public NativeWebViewHolder(Application application) {
        this.host = new WebViewHost(application, new ActionTask2(this, 0), new StateUpdater(this, 0), new StateUpdater(this, 1), new ValueCallbackAdapter(1, this), new ActionTask2(this, 1));
        this.retiredDocumentIds = new LinkedHashSet();
    }

    public final String currentUrl() {
        return this.host.webView.getUrl();
    }

    /**
     * Runs once: recovering is set on the first call, and later calls return at once. The view is
     * detached first. stopLoading, removeJavascriptInterface and destroy each have their own try,
     * so one failure does not skip the rest.
     */
    public final void destroy() {
        WebViewHost webViewHost = this.host;
        if (webViewHost.recovering) {
            return;
        }
        webViewHost.recovering = true;
        NavigationCommitTask navigationCommitTask = webViewHost.errorTracker;
        if (navigationCommitTask != null) {
            navigationCommitTask.cancel();
        }
        ViewGroup viewGroup = null;
        webViewHost.errorTracker = null;
        webViewHost.cancelPendingTimeout();
        webViewHost.activity = null;
        WebView webView = webViewHost.webView;
        ViewParent parent = webView.getParent();
        if (parent instanceof ViewGroup) {
            viewGroup = (ViewGroup) parent;
        }
        if (viewGroup != null) {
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
     * If building the CustomEvent with its JSON detail throws, a plain event of the same name is
     * dispatched instead. Errors from that are swallowed, and no result callback is passed.
     */
    public final void dispatchMemoryPressure(int level, String severity) throws JSONException {
        evaluateScript(h_2.Z("\n      (function () {\n        try {\n          window.dispatchEvent(new CustomEvent('miyu:native-memory-pressure', {\n            detail: " + new JSONObject().put("level", level).put("severity", severity).put("timestamp", System.currentTimeMillis()) + "\n          }));\n        } catch (error) {\n          try { window.dispatchEvent(new Event('miyu:native-memory-pressure')); } catch (fallbackError) {}\n        }\n      })();\n    "), null);
    }

    /**
     * Resets readiness when the current URL is null, matches g_2.j0, is about:blank, or differs
     * from initialUrl while retarget is set. An asset page is reloaded only when retarget is set
     * and its bootstrap target differs. Any other page is loaded directly only under that same
     * condition.
     */
    public final void ensureBootstrapUrl(String initialUrl, boolean retarget) {
        String target;
        e_2.e(initialUrl, "initialUrl");
        String currentUrl = currentUrl();
        if (currentUrl == null || g_2.j0(currentUrl) || currentUrl.equals("about:blank") || (retarget && !currentUrl.equals(initialUrl))) {
            reset(false);
        }
        WebView webView = this.host.webView;
        String url = webView.getUrl();
        if (url == null || g_2.j0(url) || url.equals("about:blank")) {
            this.host.loadBootstrap(initialUrl);
            return;
        }
        Object parsed;
        try {
            parsed = Uri.parse(url);
        } catch (Throwable th) {
            // If Uri.parse throws, a null Uri is passed to AppUrls.isAssetUri.
            parsed = new c_2(th);
        }
        if (parsed instanceof c_2) {
            parsed = null;
        }
        if (AppUrls.isAssetUri((Uri) parsed)) {
            target = AppUrls.bootstrapTargetOf(url);
            if (retarget && !e_2.a(target, initialUrl)) {
                Log.i("VeloAsset", "native_bootstrap_target_updated target=".concat(WebViewHost.redactUrl(initialUrl)));
                this.host.loadBootstrap(initialUrl);
                return;
            }
            return;
        }
        if (!retarget || url.equals(initialUrl)) {
            return;
        }
        webView.loadUrl(initialUrl);
    }

    public final void evaluateScript(String script, l_2 callback) {
        e_2.e(script, "script");
        this.host.webView.evaluateJavascript(script, callback != null ? (value -> callback.b(value)) : null);
    }

    /**
     * A null nonce skips the nonce comparison, but documentId and href must always match.
     */
    public final boolean isDocumentReady(String documentId, String href, Long nonce) {
        e_2.e(documentId, "documentId");
        e_2.e(href, "href");
        return isRouteReadyForUrl() && e_2.a(this.routeDocumentId, documentId) && e_2.a(this.routeHref, href) && (nonce == null || e_2.a(this.routeNonce, nonce));
    }

    /**
     * Returns false for ids matching g_2.j0 and for any id among the last 8 retired by
     * trimHistory.
     */
    public final boolean isFreshDocument(String documentId) {
        e_2.e(documentId, "documentId");
        return (g_2.j0(documentId) || this.retiredDocumentIds.contains(documentId)) ? false : true;
    }

    public final boolean isHealthy(Application application) {
        return !this.host.recovering && !this.host.initialized && this.host.compatActive == WebViewKernelManager.isUpgraded();
    }

    /**
     * Because reset increments generation, readiness recorded for an earlier load never matches
     * here.
     */
    public final boolean isReadyForCurrentGeneration() {
        Long ready;
        return !this.loading && (ready = this.readyGeneration) != null && ready.longValue() == this.generation;
    }

    public final boolean isRouteReadyForUrl() {
        if (this.routeReady && isReadyForCurrentGeneration()) {
            String documentId = this.routeDocumentId;
            if (documentId != null && !g_2.j0(documentId)) {
                String href = this.routeHref;
                // A routeHref matching g_2.j0 is treated as null, so it can match only when
                // currentUrl() is null.
                if (href == null || g_2.j0(href)) {
                    href = null;
                }
                if (e_2.a(href, currentUrl())) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void loadUrl(String url) {
        e_2.e(url, "url");
        // Reloading the URL already shown retires the current document id, so that id no longer
        // passes isFreshDocument.
        reset(url.equals(currentUrl()));
        this.host.webView.loadUrl(url);
    }

    public final void postToView(a_2 action) {
        this.host.webView.post(new RunnableAction(action, 1));
    }

    public final void reset(boolean retireDocument) {
        // This must run before routeDocumentId is cleared below, because trimHistory reads it.
        if (retireDocument) {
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
        webView.resumeTimers();
        webViewHost.bootstrapFinished = false;
        String target = AppUrls.bootstrapTargetOf(webView.getUrl());
        if (target != null) {
            webViewHost.restoreBootstrapTarget(target);
        }
    }

    /**
     * Leaves the host with no activity and with bootstrapFinished set; resume clears
     * bootstrapFinished again. The context wrapper is rebased onto the application while the view
     * is detached.
     */
    public final void suspend(Application application) {
        WebViewHost webViewHost = this.host;
        NavigationCommitTask navigationCommitTask = webViewHost.errorTracker;
        if (navigationCommitTask != null) {
            navigationCommitTask.cancel();
        }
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
        webViewHost.contextWrapper.setBaseContext(application);
    }

    // Remembers the current document id as retired, keeping only the 8 most recent ones.
    public final void trimHistory() {
        String documentId = this.routeDocumentId;
        if (documentId != null) {
            String retiredId = g_2.j0(documentId) ? null : documentId;
            if (retiredId != null) {
                LinkedHashSet retired = this.retiredDocumentIds;
                retired.add(retiredId);
                // Eviction removes the oldest insertion first. Adding an id that is already
                // present keeps its old position, so a repeated id can be evicted before newer
                // ones.
                while (retired.size() > 8) {
                    e_2.e(retired, "<this>");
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
