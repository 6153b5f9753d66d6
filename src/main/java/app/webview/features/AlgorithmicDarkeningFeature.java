/*
 * Describes one provider feature. The platform path needs API 33. On releases below API 29 the
 * feature also needs a WebView package whose leading version number is at least 105.
 */
package app.webview.features;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AlgorithmicDarkeningFeature extends ProviderFeature {

    public final Pattern versionPattern;

    public AlgorithmicDarkeningFeature() {
        super("ALGORITHMIC_DARKENING", "ALGORITHMIC_DARKENING");
        // The \A anchor counts only digits at the start of the string, so "112.3" yields 112,
        // while "beta-112" finds no match and fails the check.
        this.versionPattern = Pattern.compile("\\A\\d+");
    }

    public boolean isAllowlisted() {
        return super.isAllowlisted() && (Build.VERSION.SDK_INT >= 29 || this.meetsMinimumWebViewPackageVersion(105));
    }

    public boolean isSupportedByPlatform() {
        return Build.VERSION.SDK_INT >= 33;
    }

    private boolean meetsMinimumWebViewPackageVersion(int minimumVersion) {
        PackageInfo webviewPackageInfo = WebView.getCurrentWebViewPackage();
        // When there is no current WebView package, the version requirement is treated as unmet.
        if (webviewPackageInfo == null) {
            return false;
        } else {
            Matcher matcher = this.versionPattern.matcher(webviewPackageInfo.versionName);
            if (!matcher.find()) {
                return false;
            } else {
                String majorVersionStr = webviewPackageInfo.versionName.substring(matcher.start(), matcher.end());
                return Integer.parseInt(majorVersionStr) >= minimumVersion;
            }
        }
    }
}
