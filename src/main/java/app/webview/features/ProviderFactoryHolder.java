package app.webview.features;

import androidx.webkit.internal.WebViewGlueCommunicator;
import androidx.webkit.internal.WebViewProviderFactory;

/**
 * The current WebView provider's support-library factory, looked up once at class load.
 * Without a compatible provider it is a factory that lists no features.
 */
public final class ProviderFactoryHolder {
    public static final WebViewProviderFactory factory = WebViewGlueCommunicator.getFactory();

    private ProviderFactoryHolder() {
    }
}
