package app.webview.features;

/**
 * A feature only the WebView provider can supply. platformKind 2 (the kind in use) marks a
 * feature the framework has no API for, so it is never supported by the platform itself.
 */
public class BaseProviderFeature extends ProviderFeature {
    public final int platformKind;

    public BaseProviderFeature(String name, String publicName, int platformKind) {
        super(name, publicName);
        this.platformKind = platformKind;
    }

    @Override
    public boolean isSupportedByPlatform() {
        return false;
    }
}
