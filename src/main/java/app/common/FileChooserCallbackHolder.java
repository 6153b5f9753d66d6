package app.common;

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;

/**
 * A (kind, value) holder: kind 7 is a pending WebView file chooser whose value is the
 * ValueCallback of Uri[] that receives the picked files; kind 25 holds a provider's settings
 * boundary, kind 29 its WebKit-to-compat converter.
 */
public class FileChooserCallbackHolder {
    public final int kind;
    public final Object value;

    public FileChooserCallbackHolder(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    /**
     * Turns algorithmic darkening off when the value is a provider's settings boundary; other
     * values have nothing to disable. Subclasses whose settings cannot change override this.
     */
    public void onDisabled() {
        if (this.value instanceof WebSettingsBoundaryInterface) {
            ((WebSettingsBoundaryInterface) this.value).setAlgorithmicDarkeningAllowed(false);
        }
    }
}
