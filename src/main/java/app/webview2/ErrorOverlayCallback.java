package app.webview2;

import android.view.View;

import im.miyu.app.MainActivity;

/**
 * Applies a kernel status to the error overlay. Results from an older kernelEpoch are dropped, and
 * nothing changes while the overlay is hidden. result must be a non-null KernelStatus.
 */
public final class ErrorOverlayCallback implements T0.l_2 {
    public final long navigationId;
    public final MainActivity activity;

    public ErrorOverlayCallback(long navigationId, MainActivity activity) {
        this.navigationId = navigationId;
        this.activity = activity;
    }

    @Override
    public Object b(Object result) {
        KernelStatus status = (KernelStatus) result;
        U0.e_2.e(status, "result");
        if (navigationId == activity.kernelEpoch) {
            View errorOverlay = activity.errorOverlay;
            if (errorOverlay == null) {
                U0.e_2.g("errorOverlay");
                throw null;
            }
            if (errorOverlay.getVisibility() == View.VISIBLE) {
                activity.setDisplayState(activity.buildKernelState(status));
            }
        }
        return L0.f.c;
    }
}
