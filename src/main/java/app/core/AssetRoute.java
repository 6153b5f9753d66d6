/*
 * Pairs a URL path prefix with a WebAssetLoader under the fixed host "main.example", and rejects
 * prefixes that do not both start and end with a slash.
 */
package app.core;

import app.webview2.WebAssetLoader;

public final class AssetRoute {
    public final String host;
    public final String path;
    public final WebAssetLoader loader;

    public AssetRoute(String path, WebAssetLoader loader) {
        // The isEmpty test runs first, so an empty path throws here instead of failing in charAt;
        // "/assets/" passes both checks, while "/assets" fails the second.
        if (path.isEmpty() || path.charAt(0) != '/') {
            throw new IllegalArgumentException("Path should start with a slash '/'.");
        }
        if (!path.endsWith("/")) {
            throw new IllegalArgumentException("Path should end with a slash '/'");
        }
        this.host = "main.example";
        this.path = path;
        this.loader = loader;
    }
}
