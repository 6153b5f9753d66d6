package im.miyu.app;

import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView, plus the class loader of the test host's WebView APK stand-in
 * (org.chromium.support_lib_glue.SupportLibReflectionUtil). Registered in robolectric.properties.
 */
@Implements(WebView.class)
public class WebViewApkShadow extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return WebViewApkShadow.class.getClassLoader();
    }
}
