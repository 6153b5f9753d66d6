package app.webview.features;

/**
 * Marks a WebView feature whose support is decided at run time.
 */
public interface WebViewFeatureContract {
}
