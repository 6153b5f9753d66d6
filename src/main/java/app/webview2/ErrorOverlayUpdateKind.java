/*
 * Which update the error overlay offers: none, an APK, or the kernel.
 */
package app.webview2;

public enum ErrorOverlayUpdateKind {
    NONE,
    APK,
    KERNEL
}
