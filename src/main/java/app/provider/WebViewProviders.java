package app.provider;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import app.webview2.NativeWebViewProviderInfo;

import java.util.Locale;

/**
 * Reads the WebView provider the system currently uses and judges whether it is outdated.
 */
public final class WebViewProviders {
    /**
     * Chromium major version below which a provider counts as outdated.
     */
    public static final int RECOMMENDED_MAJOR_VERSION = 120;

    private WebViewProviders() {
    }

    /**
     * Describes the current WebView package. With no provider (none installed, or the lookup
     * failed) the result has available = false and null package fields.
     */
    public static NativeWebViewProviderInfo detect(Context context) {
        PackageInfo info = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                info = WebView.getCurrentWebViewPackage();
            } else {
                info = WebViewCompat.getCurrentWebViewPackage(context);
            }
        } catch (Throwable t) {
            Log.w("NativeWebViewKernel", "Failed to read the current WebView package", t);
        }
        boolean huaweiFamily = isHuaweiFamily();
        if (info == null || info.packageName == null) {
            return new NativeWebViewProviderInfo(null, null, null, null, false, null,
                    RECOMMENDED_MAJOR_VERSION, huaweiFamily, false);
        }
        String packageName = info.packageName;
        String displayName = packageName;
        try {
            if (info.applicationInfo != null) {
                CharSequence label = context.getPackageManager().getApplicationLabel(info.applicationInfo);
                if (label != null && label.length() > 0) {
                    displayName = label.toString();
                }
            }
        } catch (Throwable ignored) {
            // The package name stands in for the label.
        }
        String versionName = info.versionName;
        Integer major = parseMajorVersion(versionName);
        // Chromium builds are numbered major.minor.build.patch with a major of at least 37; any
        // other numbering is a vendor's own.
        String scheme = null;
        if (major != null) {
            scheme = major >= 37 && versionName.split("\\.").length >= 4 ? "chromium" : "vendor";
        }
        return new NativeWebViewProviderInfo(packageName, displayName, versionName, major, true, scheme,
                RECOMMENDED_MAJOR_VERSION, huaweiFamily, "com.huawei.webview".equals(packageName));
    }

    /**
     * True when both the major and the recommended major version are known and the major is
     * lower.
     */
    public static boolean isOutdated(NativeWebViewProviderInfo info) {
        if (info == null || info.majorVersion == null || info.recommendedMajorVersion == null) {
            return false;
        }
        return info.majorVersion.intValue() < info.recommendedMajorVersion.intValue();
    }

    /**
     * The leading integer of a version name ("120.0.6099.230" gives 120), or null.
     */
    public static Integer parseMajorVersion(String versionName) {
        if (versionName == null) {
            return null;
        }
        String text = versionName.trim();
        int end = 0;
        while (end < text.length() && end < 9 && Character.isDigit(text.charAt(end))) {
            end++;
        }
        if (end == 0) {
            return null;
        }
        return Integer.valueOf(text.substring(0, end));
    }

    private static boolean isHuaweiFamily() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        String brand = Build.BRAND == null ? "" : Build.BRAND.toLowerCase(Locale.ROOT);
        return manufacturer.contains("huawei") || manufacturer.contains("honor")
                || brand.contains("huawei") || brand.contains("honor");
    }
}
