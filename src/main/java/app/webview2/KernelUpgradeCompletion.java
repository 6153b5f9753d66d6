/*
 * Runs after a kernel upgrade attempt finishes. Unless the stored source preference is exactly
 * "installed", it asks WebViewKernelManager to start a refresh with the same provider, manifest
 * and source list.
 */
package app.webview2;

import im.miyu.app.MiyuApplication;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class KernelUpgradeCompletion implements Function0 {
    public final MiyuApplication app;
    public final NativeWebViewProviderInfo provider;
    public final KernelManifest manifest;
    public final List sources;

    public KernelUpgradeCompletion(MiyuApplication app, NativeWebViewProviderInfo provider,
                                     KernelManifest manifest, List sources) {
        this.app = app;
        this.provider = provider;
        this.manifest = manifest;
        this.sources = sources;
    }

    @Override
    public Object invoke() {
        WebViewKernelManager manager = WebViewKernelManager.INSTANCE;
        MiyuApplication app = this.app;
        // The comparison is exact and case-sensitive, so any other value, such as "Installed",
        // still triggers a refresh.
        boolean skip = manager.getSourcePreference(app).equals("installed");
        if (!skip) {
            manager.startRefresh(app, provider, manifest, sources);
        }
        // Returns Unit.INSTANCE whether or not a refresh began.
        return Unit.INSTANCE;
    }
}
