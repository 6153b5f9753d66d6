/*
 * Prepares the process at application start. It registers an activity tracker, then chooses a
 * WebView kernel once per process and records the outcome through
 * WebViewKernelManager.finishResolution. The kernel choice either honours a forced system kernel,
 * hands collected kernel sources to tryApply along with a completion object, or settles on the
 * system provider with a status and an optional message. That last path starts a background
 * refresh when a download is pending. On API 30 and later it then logs recent process exit
 * reasons, and memory callbacks forward trim levels to NativeWebViewPool.
 */
package im.miyu.app;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.os.Build;
import android.util.Log;

import kotlin.collections.CollectionsKt;
import app.lifecycle.ActivityTracker;
import app.provider.WebViewProviders;
import app.webview2.SystemCompat;
import app.webview2.AppUrls;
import app.webview2.WebViewKernelManager;
import app.webview2.KernelManifest;
import app.webview2.KernelInitResult;
import app.webview2.NativeWebViewPool;
import app.webview2.KernelUpgradeCompletion;
import app.webview2.NativeWebViewProviderInfo;

import java.io.File;
import java.util.List;

public final class MiyuApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityTracker());
        Object lock = WebViewKernelManager.LOCK;
        // The WebView kernel is chosen only once per process.
        kernelSetup:
        {
            // The flag is tested and set under the lock, so any later caller breaks out of the
            // block. Because the flag is set before the setup work runs, a failure partway through
            // is not retried.
            synchronized (lock) {
                if (WebViewKernelManager.initialized) {
                    break kernelSetup;
                }
                WebViewKernelManager.initialized = true;
            }
            NativeWebViewProviderInfo provider = WebViewProviders.detect(this);
            boolean systemKernelForced = WebViewKernelManager.isSystemKernelForced(this);
            boolean compatKernelForced = WebViewKernelManager.isCompatKernelForced(this);
            // A forced system kernel skips the candidate lookup and reports the detected
            // provider's package and version.
            if (systemKernelForced) {
                String packageName = provider.packageName;
                String version = provider.versionName;
                // Every finishResolution call here passes true, false and trailing null, null,
                // 192; only the status, the message and the provider fields differ.
                WebViewKernelManager.finishResolution(new KernelInitResult(true, false, "system_kernel_forced",
                        "\u5df2\u8bbe\u7f6e\u4e3a\u4f18\u5148\u4f7f\u7528\u7cfb\u7edf WebView", packageName, version,
                        null, null, 192));
            } else {
                List candidates = AppUrls.getWebViewCandidates(provider);
                // A file is resolved only when a cached manifest exists; otherwise kernelFile
                // stays null, which makes kernelInstallable false.
                KernelManifest cachedKernel = WebViewKernelManager.findCachedKernel(this, candidates);
                String message = null;
                File kernelFile;
                if (cachedKernel != null) {
                    kernelFile = WebViewKernelManager.resolveKernelFile(this, cachedKernel);
                } else {
                    kernelFile = null;
                }
                boolean useLatestKernel = WebViewKernelManager.shouldUseLatestKernel(provider, compatKernelForced);
                // The checks run in order, so support and verification are only reached with a
                // non-null manifest and file.
                boolean kernelInstallable = cachedKernel != null && kernelFile != null && cachedKernel.enabled
                        && WebViewKernelManager.isSupported(cachedKernel)
                        && WebViewKernelManager.verifyFile(this, kernelFile, cachedKernel);
                List sources;
                // Sources are gathered only when the latest kernel is wanted; an empty list sends
                // control to the status branch below.
                if (useLatestKernel) {
                    sources = WebViewKernelManager.collectKernelSources(this, provider, cachedKernel, kernelFile);
                } else {
                    sources = CollectionsKt.emptyList();
                }
                if (!sources.isEmpty()) {
                    // The reason records whether compat forcing or a cached kernel led to this
                    // path.
                    String reason = compatKernelForced ? "compat_kernel_forced" : "cached_kernel_applied";
                    // Carries the same provider, cached kernel and candidates, and is handed to
                    // tryApply as its fallback argument.
                    KernelUpgradeCompletion fallback = new KernelUpgradeCompletion(this, provider, cachedKernel, candidates);
                    if (sources.isEmpty()) {
                        String packageName = provider.packageName;
                        String version = provider.versionName;
                        WebViewKernelManager.finishResolution(new KernelInitResult(true, false, "upgrade_source_missing",
                                "\u672a\u627e\u5230\u53ef\u7528\u6700\u65b0\u5185\u6838\u6e90", packageName, version,
                                null, null, 192));
                        fallback.invoke();
                    } else {
                        WebViewKernelManager.tryApply(sources, provider, fallback, cachedKernel, reason, 0, null);
                    }
                } else {
                    String kernelMode = WebViewKernelManager.getSourcePreference(this);
                    // In this branch sources is always empty, so installPending reduces to
                    // useLatestKernel and kernelInstallable.
                    boolean installPending = useLatestKernel && kernelInstallable && sources.isEmpty();
                    // kernelMode must not be null, since equals is called on it.
                    boolean downloadPending = useLatestKernel && !kernelMode.equals("installed") && !installPending;
                    // The status is picked in priority order. For example, with no forcing and no
                    // pending install, an available provider that is not outdated gives
                    // "provider_new_enough" even if downloadPending is true.
                    String status = compatKernelForced ? "compat_kernel_pending"
                            : installPending ? "kernel_install_pending"
                            : provider.available && !WebViewProviders.isOutdated(provider) ? "provider_new_enough"
                            : downloadPending ? "kernel_download_pending" : "system_provider";
                    // Messages follow their own order: installed mode under compat forcing is
                    // tested first, and if no case matches the message stays null.
                    if (compatKernelForced && kernelMode.equals("installed")) {
                        message = "\u5df2\u5207\u5230\u5df2\u5b89\u88c5\u5305\u6a21\u5f0f\uff0c\u4f46\u5f53\u524d\u6ca1\u6709\u627e\u5230\u53ef\u7528\u5df2\u5b89\u88c5 WebView\u3002";
                    } else if (installPending) {
                        message = "\u6700\u65b0\u5185\u6838 APK \u5df2\u4e0b\u8f7d\uff0c\u8bf7\u5148\u5b89\u88c5\u540e\u518d\u91cd\u65b0\u6253\u5f00 App\u3002";
                    } else if (compatKernelForced) {
                        message = "\u5df2\u8bbe\u7f6e\u4e3a\u4f18\u5148\u4f7f\u7528\u6700\u65b0\u5185\u6838\uff0c\u672c\u6b21\u5148\u51c6\u5907\u6700\u65b0\u5185\u6838\u8d44\u6e90\uff0c\u5b8c\u6210\u540e\u4e0b\u6b21\u51b7\u542f\u52a8\u5c1d\u8bd5\u5207\u6362\u3002";
                    } else if (downloadPending) {
                        message = "\u68c0\u6d4b\u5230\u65e7\u7248\u7cfb\u7edf WebView\uff0c\u672c\u6b21\u7ee7\u7eed\u4f7f\u7528\u7cfb\u7edf\u5185\u6838\uff0c\u540e\u53f0\u4e0b\u8f7d\u6700\u65b0\u5185\u6838\u540e\u4e0b\u6b21\u51b7\u542f\u52a8\u5c1d\u8bd5\u5207\u6362\u3002";
                    }
                    String packageName = provider.packageName;
                    String version = provider.versionName;
                    WebViewKernelManager.finishResolution(new KernelInitResult(true, false, status, message, packageName, version,
                            null, null, 192));
                    // The refresh starts only after the result is recorded, and it depends on
                    // downloadPending alone, whatever status was chosen.
                    if (downloadPending) {
                        WebViewKernelManager.startRefresh(this, provider, cachedKernel, candidates);
                    }
                }
            }
        }
        // ApplicationExitInfo needs API 30 (R), so older releases end onCreate here, after kernel
        // setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        try {
            Iterable<ApplicationExitInfo> reasons = SystemCompat.getHistoricalExitReasons(
                    getSystemService(ActivityManager.class),
                    getPackageName()
            );
            // Records are numbered from 0 in the order the iterable returns them.
            int index = 0;
            for (ApplicationExitInfo info : reasons) {
                int recordIndex = index++;
                Log.i(
                        "AppProcessExit",
                        "recentExit[" + recordIndex + "]"
                                + " timestamp=" + info.getTimestamp()
                                + " reason=" + info.getReason()
                                + " status=" + info.getStatus()
                                + " importance=" + info.getImportance()
                                + " pss=" + info.getPss()
                                + " rss=" + info.getRss()
                                + " description=" + info.getDescription()
                );
            }
        } catch (Exception exception) {
            // Any failure while reading or logging the exit reasons is logged as a warning, so
            // startup continues.
            Log.w("AppProcessExit", "Failed to read historical process exit reasons", exception);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Integer.MAX_VALUE is larger than every platform trim level constant passed to
        // onTrimMemory.
        NativeWebViewPool.onTrimMemory(Integer.MAX_VALUE);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Each trim level is forwarded unchanged after the framework callback has run.
        NativeWebViewPool.onTrimMemory(level);
    }

}
