/*
 * Runs one step of the startup chain that brings up the web page once the activity is visible. It
 * holds the activity only weakly and acts only while navigationId equals loadToken, so a callback
 * from an older load does nothing. On the main path it reads and logs provider and kernel info and
 * may stop at a kernel prompt. Otherwise it picks a route URL, acquires a pooled WebView holder
 * and wires the insets listeners. It then either leaves navigation to a pending or attribution URL
 * or calls resumeWebPage.
 */
package app.webview2;

import android.app.Application;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import app.session.WebViewEnvironment;

import im.miyu.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.lang.ref.WeakReference;

/**
 * 启动 / 前台恢复回调：创建或恢复 WebView，加载目标页面。
 */
public final class StartupLoadCallback implements Function0 {
    public final WeakReference activityRef;
    public final long navigationId;

    public StartupLoadCallback(WeakReference activityRef, long navigationId) {
        this.activityRef = activityRef;
        this.navigationId = navigationId;
    }

    @Override
    public Object invoke() {
        // If the activity has already been collected, the step ends with no effect.
        MainActivity activity = (MainActivity) activityRef.get();
        if (activity != null) {
            // When the token matches but the activity is no longer pending or visible,
            // startupChainPending is only cleared in the final else.
            if (navigationId == activity.loadToken
                    && activity.startupChainPending && activity.isPageVisible()) {
                if (navigationId == activity.loadToken) {
                    // The flag is cleared before any work, so a repeated call with the same token
                    // fails the startupChainPending test and goes to the final else.
                    activity.startupChainPending = false;
                }
                if (navigationId == activity.loadToken && activity.isPageVisible()) {
                    // Provider info is read once and stored in webViewProviderInfo. compatActive
                    // and compatMode feed the prompt check, while hasPreparedKernel appears only
                    // in the log.
                    NativeWebViewProviderInfo providerInfo = WebViewEnvironment.readWebViewInfo(activity);
                    KernelRuntimeInfo engineInfo = WebViewKernelManager.describeEngine(providerInfo);
                    boolean compatActive = WebViewKernelManager.isUpgraded();
                    Application application = activity.getApplication();
                    Intrinsics.checkNotNullExpressionValue(application, "getApplication(...)");
                    boolean compatMode = WebViewKernelManager.isCompatKernelForced(application);
                    Application kernelCheckApp = activity.getApplication();
                    Intrinsics.checkNotNullExpressionValue(kernelCheckApp, "getApplication(...)");
                    boolean hasPreparedKernel = WebViewKernelManager.hasKernelAvailable(kernelCheckApp);
                    activity.webViewProviderInfo = providerInfo;
                    String webviewProvider = providerInfo.packageName;
                    String webviewProviderName = providerInfo.displayName;
                    // Null fields become unknown for logging. The display name falls back to the
                    // package name first, then to unknown.
                    if (webviewProviderName == null) {
                        webviewProviderName = webviewProvider == null ? "unknown" : webviewProvider;
                    }
                    String webviewProviderPackage = webviewProvider == null ? "unknown" : webviewProvider;
                    String webviewVersion = providerInfo.versionName;
                    if (webviewVersion == null) {
                        webviewVersion = "unknown";
                    }
                    Integer webviewMajor = providerInfo.majorVersion;
                    String webviewMajorText = webviewMajor == null ? "unknown" : webviewMajor.toString();
                    String versionScheme = providerInfo.versionScheme;
                    if (versionScheme == null) {
                        versionScheme = "unknown";
                    }
                    Integer recommendedMajor = providerInfo.recommendedMajorVersion;
                    String recommendedMajorText = recommendedMajor == null ? "unknown" : recommendedMajor.toString();
                    Log.i("NativeWebView",
                            "WebView provider: " + webviewProviderName + " (" + webviewProviderPackage
                                    + ") v" + webviewVersion + " major=" + webviewMajorText
                                    + " scheme=" + versionScheme + " recommended=" + recommendedMajorText
                                    + " huaweiFamily=" + providerInfo.isHuaweiFamily
                                    + " huaweiProvider=" + providerInfo.isHuaweiProvider
                                    + " available=" + providerInfo.available);
                    String enginePackageName = engineInfo.packageName;
                    if (enginePackageName == null) {
                        enginePackageName = "unknown";
                    }
                    String engineVersion = engineInfo.versionName;
                    if (engineVersion == null) {
                        engineVersion = "unknown";
                    }
                    Log.i("NativeWebView",
                            "Runtime kernel: " + engineInfo.sourceLabel + " package=" + enginePackageName
                                    + " version=" + engineVersion + " compatActive=" + compatActive
                                    + " preparedKernel=" + hasPreparedKernel);
                    View errorOverlay = activity.errorOverlay;
                    if (errorOverlay == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("errorOverlay");
                        throw null;
                    }
                    // The kernel prompt is considered only when the error overlay is hidden and no
                    // kernel install is running.
                    if (errorOverlay.getVisibility() != View.VISIBLE && !activity.kernelInstalling) {
                        Application systemCheckApp = activity.getApplication();
                        Intrinsics.checkNotNullExpressionValue(systemCheckApp, "getApplication(...)");
                        // The prompt shows when the system kernel is not forced, the upgraded
                        // kernel is not active, and either the provider is outdated or compat mode
                        // is forced. compatMode chooses which title and body are shown.
                        if (!WebViewKernelManager.isSystemKernelForced(systemCheckApp) && !compatActive
                                && (WebViewEnvironment.isOutdatedProvider(providerInfo) || compatMode)) {
                            String defaultUrl = AppUrls.defaultUrl(activity);
                            String errorTitle = compatMode ? "正在切换最新内核" : "检测到旧版内核";
                            StringBuilder bodyBuilder = new StringBuilder();
                            if (compatMode) {
                                bodyBuilder.append("最新内核准备中。\n完成后重启生效。");
                            } else {
                                bodyBuilder.append("系统 WebView 偏旧。\n可切换最新内核，重启生效。\n如果页面显示异常，可以尝试更新到最新内核。");
                            }
                            activity.showKernelStartupPrompt(providerInfo, defaultUrl, false, true, errorTitle,
                                    bodyBuilder.toString(), new MainActivityCommand(activity, 11));
                            // Returning here skips all WebView setup. Because startupChainPending
                            // was already cleared, another callback with this token will not run
                            // the setup either.
                            return Unit.INSTANCE;
                        }
                    }
                    // An outdated provider that gets this far is only logged.
                    if (WebViewEnvironment.isOutdatedProvider(providerInfo)) {
                        Log.w("NativeWebView", "WebView provider version looks old, but direct version gating is disabled");
                    }
                    String pending = activity.pendingUrl;
                    // The route is chosen in order: a trusted pending URL, then rendererLossUrl, then
                    // a trusted restored URL, otherwise null. rendererLossUrl is cleared next, so it
                    // is used only once.
                    String targetUrl = (pending == null || !MainActivity.isAppUrl(pending)) ? null : pending;
                    String titleUrl = targetUrl == null ? activity.rendererLossUrl : targetUrl;
                    String routeUrl;
                    if (titleUrl == null) {
                        String persisted = activity.restoredWebViewUrl;
                        routeUrl = (persisted != null && MainActivity.isAppUrl(persisted)) ? persisted : null;
                    } else {
                        routeUrl = titleUrl;
                    }
                    activity.rendererLossUrl = null;
                    // The holder is acquired with the chosen routeUrl, which may be null, and
                    // becomes the activity's webViewHolder before it is attached.
                    NativeWebViewHolder holder = NativeWebViewPool.acquireHolder(activity, activity, routeUrl);
                    activity.webViewHolder = holder;
                    activity.ensureWebViewAttached();
                    FrameLayout rootContainer = activity.rootContainer;
                    if (rootContainer == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("rootContainer");
                        throw null;
                    }
                    // Insets wiring happens in this order: the apply listener, then the animation
                    // callback, then requestApplyInsets. The final request makes a fresh dispatch
                    // reach the new listener.
                    ActivityResultHandler callback = new ActivityResultHandler(activity, 5);
                    ViewCompat.setOnApplyWindowInsetsListener(rootContainer, callback);
                    FrameLayout animationRoot = activity.rootContainer;
                    if (animationRoot == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("rootContainer");
                        throw null;
                    }
                    RootInsetsListener insetsCallback = new RootInsetsListener(activity);
                    ViewCompat.setWindowInsetsAnimationCallback(animationRoot, insetsCallback);
                    FrameLayout applyInsetsRoot = activity.rootContainer;
                    if (applyInsetsRoot == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("rootContainer");
                        throw null;
                    }
                    ViewCompat.requestApplyInsets(applyInsetsRoot);
                    activity.active = true;
                    activity.resetErrorOverlay();
                    activity.checkLegacyWebViewVersion();
                    boolean hasDeferredUrl;
                    if (targetUrl != null) {
                        activity.pendingUrl = null;
                        // pendingUrl is cleared in this branch. If the holder already shows
                        // targetUrl and its route is ready, nothing is deferred and the page
                        // resumes. Otherwise resumeWebPage is skipped.
                        if (Intrinsics.areEqual(holder.currentUrl(), targetUrl) && holder.isRouteReadyForUrl()) {
                            hasDeferredUrl = false;
                        } else {
                            hasDeferredUrl = true;
                        }
                    } else {
                        // Here targetUrl is null, so any pendingUrl left over failed isAppUrl.
                        // That URL is passed to the attribution-link handler instead.
                        String deferredUrl = activity.pendingUrl;
                        if (deferredUrl != null) {
                            // A true result from handleAttributionLink skips resumeWebPage.
                            hasDeferredUrl = activity.handleAttributionLink(deferredUrl, "pending");
                        } else {
                            hasDeferredUrl = false;
                        }
                    }
                    if (!hasDeferredUrl) {
                        activity.resumeWebPage(holder);
                    }
                }
            } else if (navigationId == activity.loadToken) {
                activity.startupChainPending = false;
            }
        }
        return Unit.INSTANCE;
    }
}
