package app.files;

/**
 * A pending chooser request: kind says what it is for, value is what answers it (for the WebView
 * file chooser, kind 7, the ValueCallback of Uri[] that receives the picked files).
 */
public class FileChooserCallbackHolder {
    public final int kind;
    public final Object value;

    public FileChooserCallbackHolder(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }
}
