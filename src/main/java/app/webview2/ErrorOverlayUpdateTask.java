/*
 * A Runnable with two modes, fixed by the constructor used. Kind 0 merges a kernel prepare result
 * and a restore result into one kernel-update evaluation for the activity, but only while the
 * kernel epoch still matches and the error overlay is visible. Kind 1 calls
 * MainActivity.fetchManifest with the candidates and current package name, and passes the returned
 * text to parseUpdateInfo; any exception becomes a fixed failure evaluation. It then posts the
 * result to the main handler in a GenerationGuardedTask that carries the same generation.
 */
package app.webview2;

import android.view.View;

import im.miyu.app.MainActivity;

import java.util.List;
import kotlin.text.StringsKt;

public final class ErrorOverlayUpdateTask implements Runnable {
    public final int kind;
    public final long generation;
    public final MainActivity activity;
    public final Object data;
    public final Object extra;

    /**
     * Builds kind 1: data holds the candidate list and extra holds the current package name.
     */
    public ErrorOverlayUpdateTask(MainActivity activity, List candidates, String currentPackageName, long generation) {
        this.kind = 1;
        this.activity = activity;
        this.data = candidates;
        this.extra = currentPackageName;
        this.generation = generation;
    }

    /**
     * Builds kind 0: data holds the prepare result and extra holds the restore result.
     */
    public ErrorOverlayUpdateTask(long generation, MainActivity activity, KernelPrepareResult prepareResult, KernelRestoreResult restoreResult) {
        this.kind = 0;
        this.generation = generation;
        this.activity = activity;
        this.data = prepareResult;
        this.extra = restoreResult;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = this.activity;
                KernelPrepareResult prepareResult = (KernelPrepareResult) this.data;
                KernelRestoreResult restoreResult = (KernelRestoreResult) this.extra;
                long generation = this.generation;
                // Results from an older kernel epoch are dropped, as are results arriving while
                // the error overlay is not VISIBLE.
                if (generation != activity.kernelEpoch) return;
                if (activity.errorOverlay.getVisibility() != View.VISIBLE) return;
                ErrorOverlayKernelUpdateEvaluation kernelState = activity.buildKernelState(prepareResult);
                StringBuilder statusBuilder = new StringBuilder();
                statusBuilder.append(restoreResult.message);
                // The kernel status is added on its own line only when it is not blank and
                // it differs from the restore message, so the same text never shows twice.
                if (!StringsKt.isBlank(kernelState.statusMessage) && !kernelState.statusMessage.equals(restoreResult.message)) {
                    statusBuilder.append("\n");
                    statusBuilder.append(kernelState.statusMessage);
                }
                // The kernel state's action kind and label are kept; only the status text is
                // replaced by the merged one.
                ErrorOverlayKernelUpdateEvaluation combined = new ErrorOverlayKernelUpdateEvaluation(statusBuilder.toString(), kernelState.actionKind, kernelState.actionLabel);
                activity.setKernelUpdateEvaluation(combined);
                return;
            }
            default: {
                MainActivity activity = this.activity;
                List candidates = (List) this.data;
                String currentPackageName = (String) this.extra;
                long generation = this.generation;
                ErrorOverlayApkUpdateEvaluation apkUpdateInfo;
                try {
                    String json = MainActivity.fetchManifest(candidates, currentPackageName);
                    apkUpdateInfo = activity.parseUpdateInfo(json);
                } catch (Exception e) {
                    // Any Exception from fetching or parsing ends here, so the post below happens
                    // in either case.
                    apkUpdateInfo = new ErrorOverlayApkUpdateEvaluation("自动检查 APK 更新失败", null, false);
                }
                ErrorOverlayApkUpdateEvaluation finalInfo = apkUpdateInfo;
                // The generation captured at construction is handed on with the evaluation to the
                // posted task.
                activity.mainHandler.post(new GenerationGuardedTask(generation, activity, finalInfo));
                return;
            }
        }
    }
}
