/*
 * Runs after a kernel prepare result is known and decides whether to start a kernel install or to
 * record an update evaluation. It acts only if its launchId still equals the activity's
 * kernelInstallSequence and the error overlay is visible; otherwise it does nothing. With state
 * "upgrade_available", an install starts when the provider is available and its major version is
 * below the recommended one, or when force is set.
 */
package app.webview2;

import android.view.View;

import im.miyu.app.MainActivity;

import java.util.Objects;

public final class UpgradePromptTask implements Runnable {
    public final MainActivity activity;
    public final KernelPrepareResult status;
    public final boolean force;
    public final NativeWebViewProviderInfo provider;
    public final long launchId;
    public final String url;

    public UpgradePromptTask(long launchId, MainActivity activity, KernelPrepareResult status, NativeWebViewProviderInfo provider, boolean force, String url) {
        this.launchId = launchId;
        this.activity = activity;
        this.status = status;
        this.provider = provider;
        this.force = force;
        this.url = url;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        // A launch that has been superseded since this task was posted does nothing.
        if (this.launchId == mainActivity.kernelInstallSequence) {
            View view = mainActivity.errorOverlay;
            if (view.getVisibility() == View.VISIBLE) {
                KernelPrepareResult status = this.status;
                if (Objects.equals(status.state, "upgrade_available")) {
                    NativeWebViewProviderInfo provider = this.provider;
                    Integer majorVersion = provider.majorVersion;
                    if (majorVersion != null) {
                        Integer recommendedMajorVersion = provider.recommendedMajorVersion;
                        // Installed major version is older than the recommended one.
                        if (recommendedMajorVersion != null && provider.available && majorVersion.intValue() < recommendedMajorVersion.intValue()) {
                            mainActivity.startKernelInstall(this.url, true);
                            return;
                        }
                    }
                    if (this.force) {
                        mainActivity.startKernelInstall(this.url, true);
                        return;
                    }
                }
                // Reached when the state is not "upgrade_available", or when it is but no install
                // condition held; the evaluation is built from the status.
                mainActivity.setKernelUpdateEvaluation(mainActivity.buildKernelState(status));
            }
        }
    }
}
