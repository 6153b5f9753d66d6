/*
 * Takes a kernel-preparation result and, only while its captured epoch still equals the activity's
 * kernelEpoch and the error overlay is visible, passes the state built from that result to
 * setKernelUpdateEvaluation. A stale epoch or a hidden overlay returns Unit with no effect, and an
 * uninitialized errorOverlay throws Kotlin's uninitialized-property exception.
 */
package app.webview2;

import android.view.View;

import im.miyu.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ErrorOverlayCallback implements Function1 {
    public final long epoch;
    public final MainActivity activity;

    public ErrorOverlayCallback(long epoch, MainActivity activity) {
        this.epoch = epoch;
        this.activity = activity;
    }

    @Override
    public Object invoke(Object result) {
        KernelPrepareResult status = (KernelPrepareResult) result;
        Intrinsics.checkNotNullParameter(status, "result");
        if (epoch == activity.kernelEpoch) {
            View errorOverlay = activity.errorOverlay;
            if (errorOverlay == null) {
                Intrinsics.throwUninitializedPropertyAccessException("errorOverlay");
                throw null;
            }
            if (errorOverlay.getVisibility() == View.VISIBLE) {
                activity.setKernelUpdateEvaluation(activity.buildKernelState(status));
            }
        }
        return Unit.INSTANCE;
    }
}
