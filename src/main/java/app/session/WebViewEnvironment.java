package app.session;

import android.app.Application;
import android.content.Context;

import app.provider.WebViewProviders;
import app.webview2.AppUrls;
import app.webview2.NativeWebViewProviderInfo;

import im.miyu.app.MainActivity;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/**
 * Process-level facts the WebView layer reads: the WebView provider, the version of the bundled
 * HTML, and the support-library boundary cast.
 */
public final class WebViewEnvironment {
    /** The package name of the current WebView provider, or null when none is available. */
    public final String value;

    private WebViewEnvironment(String value) {
        this.value = value;
    }

    public static WebViewEnvironment of(Application application) {
        return new WebViewEnvironment(WebViewProviders.detect(application).packageName);
    }

    /** The version the bundled HTML is served and checked under: the app's version name. */
    public static String resolveHtmlVersion(Context context) {
        return AppUrls.getVersionName(context);
    }

    public static NativeWebViewProviderInfo readWebViewInfo(MainActivity activity) {
        return WebViewProviders.detect(activity);
    }

    public static boolean isOutdatedProvider(NativeWebViewProviderInfo info) {
        return WebViewProviders.isOutdated(info);
    }

    public static <T> T castToBoundaryInterface(Class<T> boundaryClass, InvocationHandler handler) {
        return BoundaryInterfaceReflectionUtil.castToSuppLibClass(boundaryClass, handler);
    }
}
