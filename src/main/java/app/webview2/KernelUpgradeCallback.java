/*
 * Listens to one kernel upgrade attempt from the WebViewUpgrade library, for a single source
 * within an ordered list of sources. On completion or error it first unregisters itself and resets
 * manager progress. Completion records an applied result through finishResolution and runs the
 * completion task. An error with sources left hands the same list to tryApply at the next index;
 * otherwise it records a failed result and runs the completion. Progress reports are throttled to
 * quarter steps.
 */
package app.webview2;

import android.util.Log;

import com.norman.webviewup.lib.UpgradeCallback;
import com.norman.webviewup.lib.WebViewUpgrade;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class KernelUpgradeCallback implements UpgradeCallback {
    public final int sourceIndex;
    public final String channel;
    public final KernelUpgradeSourceSelection source;
    public final KernelManifest manifest;
    public final KernelUpgradeCompletion completion;
    public final NativeWebViewProviderInfo provider;
    public final List sources;
    /**
     * Last published quarter step. Starting at -1 means the first report is always published, even
     * at progress 0.
     */
    public int lastProgressStep = -1;

    public KernelUpgradeCallback(int sourceIndex, String channel, KernelUpgradeSourceSelection source,
            KernelManifest manifest, KernelUpgradeCompletion completion,
            NativeWebViewProviderInfo provider, List sources) {
        this.sourceIndex = sourceIndex;
        this.channel = channel;
        this.source = source;
        this.manifest = manifest;
        this.completion = completion;
        this.provider = provider;
        this.sources = sources;
    }

    @Override
    public void onUpgradeComplete() {
        // Removing the listener first means this instance stops receiving events once its attempt
        // is over.
        WebViewUpgrade.removeUpgradeCallback(this);
        WebViewKernelManager manager = WebViewKernelManager.INSTANCE;
        manager.resetProgress();
        String upgradedPackage = WebViewUpgrade.getUpgradeWebViewPackageName();
        // Values reported by the library take priority, and the source's package name is only the
        // fallback.
        if (upgradedPackage == null) {
            upgradedPackage = source.packageName;
        }
        String upgradedVersion = WebViewUpgrade.getUpgradeWebViewVersion();
        // Version is taken from the library's report, then the source's versionName, then the
        // manifest version. It is null only when all three are missing.
        String version = upgradedVersion != null
                ? upgradedVersion
                : (source.versionName != null ? source.versionName
                : (manifest != null ? manifest.version : null));
        // A successful result carries the channel as its reason and a null detail.
        KernelInitResult result = new KernelInitResult(true, true, channel, null,
                upgradedPackage, version, source.type, source.label);
        manager.finishResolution(result);
        completion.invoke();
    }

    @Override
    public void onUpgradeError(Throwable error) {
        Intrinsics.checkNotNullParameter(error, "throwable");
        WebViewUpgrade.removeUpgradeCallback(this);
        WebViewKernelManager manager = WebViewKernelManager.INSTANCE;
        manager.resetProgress();
        NativeWebViewProviderInfo provider = this.provider;
        KernelUpgradeSourceSelection source = this.source;
        KernelManifest manifest = this.manifest;
        // Diagnostics are built before choosing a path, so the same text either goes to the next
        // attempt or becomes the failure detail.
        String diagnostics = manager.buildDiagnostics("callback_error", error, provider, manifest, source);
        manager.logUpgradeFailure("callback_error", error, provider, manifest, source);
        int next = sourceIndex + 1;
        List sources = this.sources;
        // Example: with three sources and sourceIndex 1, next is 2 and one more source is tried.
        // At sourceIndex 2, next is 3, the list is exhausted and a failed result is recorded. On
        // the fallback path, completion is passed to tryApply rather than invoked here.
        if (next < sources.size()) {
            Log.w("NativeWebViewKernel", "Kernel source failed, fallback to next source from="
                    + source.label + " detail=" + manager.describeError(error));
            manager.tryApply(sources, this.provider, completion, manifest, channel, next, diagnostics);
            return;
        }
        // Package and version come from provider, while source type and label come from the last
        // source tried.
        manager.finishResolution(new KernelInitResult(true, false, "cached_kernel_upgrade_failed",
                diagnostics, provider.packageName, provider.versionName,
                source.type, source.label));
        completion.invoke();
    }

    @Override
    public void onUpgradeProcess(float progress) {
        // Progress in 0..1 is bucketed into quarters: 0.3 and 0.49 both give step 1. Only crossing
        // 0.25, 0.5, 0.75 or 1.0 publishes again.
        int step = (int) (progress * 4.0f);
        if (step == lastProgressStep) {
            return;
        }
        lastProgressStep = step;
        WebViewKernelManager manager = WebViewKernelManager.INSTANCE;
        // The first source and the later fallback sources show two different fixed messages.
        String message = sourceIndex == 0 ? "\u6b63\u5728\u5207\u6362\u6700\u65b0\u5185\u6838..."
                : "\u6b63\u5728\u5c1d\u8bd5\u5907\u7528\u6700\u65b0\u5185\u6838...";
        int percent = (int) (progress * 100.0f);
        // The percentage is clamped to 0..100, so progress outside 0..1 never publishes an
        // out-of-range value.
        manager.publishProgress(manager, "applying", message, RangesKt.coerceIn(percent, 0, 100));
        Log.i("NativeWebViewKernel", "Kernel upgrade progress=" + percent + "%");
    }
}
