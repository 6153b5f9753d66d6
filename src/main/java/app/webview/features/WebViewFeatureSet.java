/*
 * Copies the provider's feature names into a set once, when the class first loads, so lookups see
 * that snapshot and not any later list.
 */
package app.webview.features;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Feature names reported by the WebView provider.
 */
public abstract class WebViewFeatureSet {
    public static final HashSet<String> SUPPORTED_FEATURES;

    static {
        String[] featureNames = ProviderFactoryHolder.factory.getWebViewFeatures();
        List<String> featureList = Arrays.asList(featureNames);
        SUPPORTED_FEATURES = new HashSet<String>(featureList);
    }
}
