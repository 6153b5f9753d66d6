package app.webview2;

import android.view.View;

import im.miyu.app.MainActivity;

import java.util.Objects;

/**
 * Runnable for one launch that either starts a kernel install or shows the kernel state.
 */
public final class UpgradePromptTask implements Runnable {
    public final MainActivity activity;
    public final KernelPrepareResult config;
    public final boolean force;
    public final NativeWebViewProviderInfo info;
    public final long launchId;
    public final String url;

    public UpgradePromptTask(long j, MainActivity mainActivity, KernelPrepareResult kernelStatus, NativeWebViewProviderInfo systemWebViewInfo, boolean z, String str) {
        this.launchId = j;
        this.activity = mainActivity;
        this.config = kernelStatus;
        this.info = systemWebViewInfo;
        this.force = z;
        this.url = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        // A changed kernelInstallSequence means a newer attempt has started, and this stale task
        // then does nothing.
        if (this.launchId == mainActivity.kernelInstallSequence) {
            View view = mainActivity.errorOverlay;
            // Acts only while the error overlay is VISIBLE (0).
            if (view.getVisibility() == 0) {
                KernelPrepareResult config = this.config;
                if (Objects.equals(config.state, "upgrade_available")) {
                    NativeWebViewProviderInfo systemWebViewInfo = this.info;
                    Integer num = systemWebViewInfo.majorVersion;
                    // For example, installed major 110 with recommended 120 and isAvailable set
                    // starts an install. A null major version skips this check, but force still
                    // applies.
                    if (num != null) {
                        Integer num2 = systemWebViewInfo.recommendedMajorVersion;
                        // Installed major version is older than the recommended one.
                        if (num2 != null && systemWebViewInfo.available && num.intValue() < num2.intValue()) {
                            mainActivity.startKernelInstall(this.url, true);
                            return;
                        }
                    }
                    if (this.force) {
                        mainActivity.startKernelInstall(this.url, true);
                        return;
                    }
                }
                // Reached for any other state, or for an upgrade that is neither older nor forced.
                mainActivity.setDisplayState(mainActivity.buildKernelState(config));
            }
        }
    }
}
