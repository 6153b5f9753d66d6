/*
 * Stand-in for the outside library com.norman.webviewup.lib (no package registry serves it).
 * It cannot swap a device's WebView renderer. This interface is the listener contract the app
 * implements: WebViewUpgrade calls it on the main thread with the progress (0..1), the
 * completion, or the error of an upgrade attempt.
 */
package com.norman.webviewup.lib;

public interface UpgradeCallback {
    void onUpgradeProcess(float percent);

    void onUpgradeComplete();

    void onUpgradeError(Throwable throwable);
}
