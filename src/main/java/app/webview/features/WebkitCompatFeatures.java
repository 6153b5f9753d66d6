/*
 * Builds one kind-29 holder around the provider's converter when the class loads, so the provider
 * factory must be ready by first access.
 */
package app.webview.features;

import app.common.FileChooserCallbackHolder;

/**
 * Holds the provider's WebKit-to-compat converter.
 */
public abstract class WebkitCompatFeatures {
    public static final FileChooserCallbackHolder WEBKIT_TO_COMPAT_FEATURE =
            new FileChooserCallbackHolder(29,
                    ProviderFactoryHolder.factory.getWebkitToCompatConverter());
}
