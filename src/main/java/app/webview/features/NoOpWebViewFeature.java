/*
 * Passes a kind and a value to FileChooserCallbackHolder and overrides onDisabled to do nothing.
 */
package app.webview.features;

import app.common.FileChooserCallbackHolder;

public final class NoOpWebViewFeature extends FileChooserCallbackHolder {
    public NoOpWebViewFeature(int kind, Object value) {
        super(kind, value);
    }

    @Override
    public void onDisabled() {
    }
}
