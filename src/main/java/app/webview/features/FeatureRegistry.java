package app.webview.features;

/**
 * Provider features other features consult. Building them adds them to ProviderFeature.REGISTRY.
 */
public final class FeatureRegistry {
    /**
     * Whether the provider can tell if it runs its renderer in a separate process.
     */
    public static final BaseProviderFeature MULTI_PROCESS =
            new BaseProviderFeature("MULTI_PROCESS", "MULTI_PROCESS_QUERY", 2);

    private FeatureRegistry() {
    }
}
