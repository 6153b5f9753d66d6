/*
 * Decides whether one provider feature is usable, with the test chosen by the kind given at
 * construction. Kind 0 also needs a WebView version code of at least 636700000. Kind 1 also needs
 * MULTI_PROCESS support and reports whether multi-process mode is enabled. Any other kind needs
 * MULTI_PROFILE support plus the base allowlist check.
 */
package app.webview.features;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import androidx.core.content.pm.PackageInfoCompat;
import app.support.ExecutorBase;

public final class ConditionalWebViewFeature extends BaseProviderFeature {
    public final int kind;

    public ConditionalWebViewFeature(String name, String publicName, int kind) {
        super(name, publicName, 2);
        this.kind = kind;
    }

    @Override
    public boolean isAllowlisted() {
        boolean supported = false;
        switch (this.kind) {
            case 0:
                // Requires a WebView package with version code 636700000 or later.
                if (super.isAllowlisted()) {
                    PackageInfo webviewPackageInfo = WebView.getCurrentWebViewPackage();
                    // API 28 and later read the long version code through PackageInfoCompat; older
                    // releases use the int versionCode field.
                    if (webviewPackageInfo != null && (Build.VERSION.SDK_INT >= 28
                            ? PackageInfoCompat.getLongVersionCode(webviewPackageInfo)
                            : webviewPackageInfo.versionCode) >= 636700000L) {
                        supported = true;
                    }
                }
                return supported;
            case 1:
                if (super.isAllowlisted() && ExecutorBase.isFeatureSupported("MULTI_PROCESS")) {
                    // If MULTI_PROCESS itself is not allowlisted at this point, the method throws
                    // rather than returning false.
                    if (!FeatureRegistry.MULTI_PROCESS.isAllowlisted()) {
                        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                    }
                    // The result reflects whether multi-process mode is actually enabled, so a
                    // capable device can still get false.
                    supported = ProviderFactoryHolder.factory.getStatics().isMultiProcessEnabled();
                }
                return supported;
            default:
                return ExecutorBase.isFeatureSupported("MULTI_PROFILE") ? super.isAllowlisted() : supported;
        }
    }
}
