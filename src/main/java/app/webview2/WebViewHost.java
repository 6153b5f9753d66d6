/*
 * Builds and configures one WebView and keeps the state needed for its first navigation. The
 * constructor installs a service-worker interceptor and may start Safe Browsing. It also sets
 * WebSettings, cookies and rendering options, and wires the JS bridge, download listener and page
 * and chrome clients, each given this host. navigateBootstrap loads an internal boot URL that
 * carries the real target in its fragment and arms a 5-second timeout. schedulePendingTimeout and
 * cancelPendingTimeout keep at most one such timeout queued on the main-looper handler.
 */
package app.webview2;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.MutableContextWrapper;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerController;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.bridge.BridgeSender;
import app.session.WebViewEnvironment;
import app.webview.WebViewTask;

import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewFeature;
import androidx.webkit.internal.ApiFeature;
import androidx.webkit.internal.WebSettingsAdapter;
import androidx.webkit.internal.WebSettingsNoOpAdapter;
import androidx.webkit.internal.WebViewFeatureInternal;
import androidx.webkit.internal.WebViewGlueCommunicator;
import androidx.webkit.internal.WebViewProviderFactory;

import im.miyu.app.MainActivity;
import im.miyu.app.R;

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;

import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Hosts the Android WebView and its browser callbacks for one MainActivity.
 */
public final class WebViewHost {
    public MainActivity activity;
    /**
     * Holds the queued bootstrap timeout, or null after cancelPendingTimeout runs.
     */
    public WebViewTask pendingTimeout;
    /**
     * Once this is true, schedulePendingTimeout stops arming new timeouts.
     */
    public boolean bootstrapFinished;
    public boolean destroyed;
    public boolean paused;
    public boolean renderProcessGone;
    public final HolderCleanupAction resetReadiness;
    public final StateUpdater navigationStarted;
    public final StateUpdater navigationReady;
    public final ValueCallbackAdapter generationChanged;
    public final HolderCleanupAction destroyDetached;
    /**
     * The WebView is created on this wrapper around the Application rather than directly on an
     * activity context.
     */
    public final MutableContextWrapper contextWrapper;
    /**
     * Read once at construction. When it is true, Safe Browsing startup and the
     * algorithmic-darkening setting are both skipped.
     */
    public final boolean compatActive;
    public final StateHolder assetRouting;
    public final WebView webView;
    public final BridgeSender bridge;
    public final Handler mainHandler;
    /**
     * Refers to the page client's cancelPendingMainFrameErrorTracking method through a
     * NavigationCommitTask. It is assigned at the end of the constructor, after the client exists.
     */
    public NavigationCommitTask cancelErrorTracking;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public WebViewHost(
            Application application,
            HolderCleanupAction resetReadiness,
            StateUpdater navigationStarted,
            StateUpdater navigationReady,
            ValueCallbackAdapter generationChanged,
            HolderCleanupAction destroyDetached
    ) {
        this.resetReadiness = resetReadiness;
        this.navigationStarted = navigationStarted;
        this.navigationReady = navigationReady;
        this.generationChanged = generationChanged;
        this.destroyDetached = destroyDetached;
        this.contextWrapper = new MutableContextWrapper(application);
        this.compatActive = WebViewKernelManager.isUpgraded();
        this.assetRouting = new StateHolder(application, compatActive);
        this.webView = new WebView(contextWrapper);
        this.bridge = new BridgeSender(new ValueCallbackAdapter(2, this));
        this.mainHandler = new Handler(Looper.getMainLooper());

        // assetRouting.tertiary is read as the provider package and used only in the log lines,
        // where a blank value becomes unknown.
        String providerPackage = (String) this.assetRouting.tertiary;
        // If installing the service-worker client fails, the error class and message are logged
        // and construction continues.
        try {
            ServiceWorkerController
                    .getInstance()
                    .setServiceWorkerClient(new AssetServiceWorkerClient(this.assetRouting));
            Log.i("MiyuAsset", "service_worker_interceptor_installed"
                    + " host=app.example"
                    + " provider=" + (StringsKt.isBlank(providerPackage) ? "unknown" : providerPackage));
        } catch (Exception e) {
            String provider = !StringsKt.isBlank(providerPackage) ? providerPackage : "unknown";
            String message = e.getMessage();
            Log.e("MiyuAsset", "service_worker_interceptor_install_failed"
                    + " host=app.example"
                    + " provider=" + provider
                    + " error=" + e.getClass().getSimpleName() + ":" + (message == null ? "" : message), e);
        }

        // Remote debugging of web contents follows the app's debuggable flag, and the same flag is
        // handed to the chrome client.
        boolean debuggable = (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        WebView.setWebContentsDebuggingEnabled(debuggable);

        if (!compatActive && WebViewFeature.isFeatureSupported("START_SAFE_BROWSING")) {
            BooleanValueCallback safeBrowsingCallback = new BooleanValueCallback();
            // Safe Browsing starts through the framework API when it is available, otherwise
            // through the support library glue. If neither supports it, the constructor throws
            // UnsupportedOperationException.
            ApiFeature safeBrowsingFeature = WebViewFeatureInternal.START_SAFE_BROWSING;
            // 框架支持时直接启动，否则经由 WebView 支持库启动
            if (safeBrowsingFeature.isSupportedByFramework()) {
                WebView.startSafeBrowsing(application, safeBrowsingCallback);
            } else {
                if (!safeBrowsingFeature.isSupportedByWebView()) {
                    throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                }
                WebViewGlueCommunicator.getFactory().getStatics().initSafeBrowsing(application, safeBrowsingCallback);
            }
        }

        WebSettings settings = webView.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "getSettings(...)");
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setUseWideViewPort(true);
        // Text zoom is fixed at 100 percent and zooming is disabled, so the system font scale does
        // not rescale the page.
        settings.setTextZoom(100);
        settings.setLoadWithOverviewMode(false);
        settings.setSupportZoom(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(true);
        settings.setDisplayZoomControls(false);
        settings.setBuiltInZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        String defaultUa = settings.getUserAgentString();
        // The default user agent is kept, and a fixed app suffix is appended after a space.
        settings.setUserAgentString(defaultUa + " MiyuApp/NativeWebView");

        settings.setOffscreenPreRaster(false);

        if (!compatActive && WebViewFeature.isFeatureSupported("ALGORITHMIC_DARKENING")) {
            if (!WebViewFeatureInternal.ALGORITHMIC_DARKENING.isSupportedByWebView()) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }
            // Algorithmic darkening is turned off through the AndroidX settings adapter, which
            // wraps the platform settings once they are converted to the boundary interface.
            WebSettingsAdapter settingsAdapter;
            try {
                Class<WebSettingsBoundaryInterface> boundaryClass = WebSettingsBoundaryInterface.class;
                WebViewProviderFactory factory = WebViewGlueCommunicator.getFactory();
                settingsAdapter = new WebSettingsAdapter(
                        WebViewEnvironment.castToBoundaryInterface(boundaryClass,
                        factory.getWebkitToCompatConverter().convertSettings(settings)));
            } catch (ClassCastException e) {
                // Android 11 上被包装的 WebSettings 无法转换时，退化为空操作
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.R
                        || !"android.webkit.WebSettingsWrapper".equals(settings.getClass().getCanonicalName())) {
                    throw e;
                }
                Log.e("WebSettingsCompat",
                        "Error converting WebSettings to Chrome implementation. All AndroidX method calls on this WebSettings instance will be no-op calls. See https://crbug.com/388824130 for more info.",
                        e);
                // This fallback applies only on API 30 when the settings object is the platform
                // WebSettingsWrapper. Any other ClassCastException is rethrown, and with the no-op
                // adapter the darkening call below does nothing.
                settingsAdapter = new WebSettingsNoOpAdapter();
            }
            settingsAdapter.setAlgorithmicDarkeningAllowed(false);
        }

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled per WebView, so this call is tied to this webView
        // instance.
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        // The renderer is marked important with waivedWhenNotVisible false, so the priority stays
        // in force while the view is hidden.
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        webView.setBackgroundColor(ContextCompat.getColor(application, R.color.window_bg));
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        webView.addJavascriptInterface(new JsMessageBridge(this), "MiyuBridge");

        webView.setDownloadListener(new DownloadStartListener(this));

        NativeWebViewPageClient client = new NativeWebViewPageClient(this);
        webView.setWebViewClient(client);
        this.cancelErrorTracking = new NavigationCommitTask(
                0, client, NativeWebViewPageClient.class,
                "cancelPendingMainFrameErrorTracking",
                "cancelPendingMainFrameErrorTracking()V", 0);
        webView.setWebChromeClient(new NativeWebChromeClient(this, debuggable));
    }

    /**
     * 去掉 URL 的查询参数和片段，解析失败时按字符截断。
     */
    public static String sanitizeUrl(String value) {
        Object built;
        try {
            Uri.Builder builder = Uri.parse(value).buildUpon();
            builder.clearQuery();
            built = builder.fragment(null).build().toString();
        } catch (Throwable error) {
            built = new Result.Failure(error);
        }
        // The fallback cuts at the first question mark and then at the first hash, so a#b?c
        // becomes a#b and then a.
        String withoutQuery = StringsKt.substringBefore(value, '?', value);
        String fallback = StringsKt.substringBefore(withoutQuery, '#', withoutQuery);
        Object result = (built instanceof Result.Failure) ? fallback : built;
        return (String) result;
    }

    public void cancelPendingTimeout() {
        WebViewTask timeout = pendingTimeout;
        if (timeout != null) {
            mainHandler.removeCallbacks(timeout);
        }
        // pendingTimeout is set to null even when nothing was queued.
        pendingTimeout = null;
    }

    public void navigateBootstrap(String targetUrl) {
        // Any earlier timeout is removed first, so it cannot fire for a previous target.
        cancelPendingTimeout();
        String bootstrapUrl = "https://main.example/__app_native_boot__/?navigation="
                + AppUrls.nextId.incrementAndGet() + "#" + Uri.encode(targetUrl);
        Log.i("MiyuAsset", "native_bootstrap_navigation_started target=".concat(sanitizeUrl(targetUrl)));
        schedulePendingTimeout(targetUrl);
        webView.loadUrl(bootstrapUrl);
    }

    public void schedulePendingTimeout(String targetUrl) {
        // Once bootstrap has finished, this returns without arming a timeout and leaves any queued
        // timeout as it is.
        if (bootstrapFinished) {
            return;
        }
        cancelPendingTimeout();
        WebViewTask timeout = new WebViewTask(this, 5, targetUrl);
        pendingTimeout = timeout;
        // The new timeout runs on the main looper 5000 ms later unless cancelPendingTimeout
        // removes it first.
        mainHandler.postDelayed(timeout, 5000L);
    }
}
