package app.support;

import androidx.webkit.WebViewFeature;

/**
 * Base of the app's executor holders, and the WebView feature check they share.
 */
public abstract class ExecutorBase {
    public ExecutorBase() {
    }

    /**
     * Whether the installed WebView supports the named androidx.webkit feature.
     */
    public static boolean isFeatureSupported(String feature) {
        return WebViewFeature.isFeatureSupported(feature);
    }
}
