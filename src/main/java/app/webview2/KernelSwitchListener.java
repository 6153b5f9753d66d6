/*
 * Reacts to the kernel toggle on the error overlay. Choosing the system button stores the system
 * WebView preference and reports the result in the error panel. Choosing the compat button forces
 * a kernel update and starts an install for the failed page. Events are ignored when unchecked,
 * while the activity suppresses them, or when the overlay is hidden or not in kernel mode.
 */
package app.webview2;

import android.app.Application;
import android.view.View;

import com.google.android.material.button.MaterialButtonToggleGroup;

import im.miyu.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class KernelSwitchListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {
    public final MainActivity activity;

    public KernelSwitchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        MainActivity activity = this.activity;
        // Toggle groups also report the button being unchecked; only the newly checked button is
        // handled.
        if (!isChecked) {
            return;
        }
        if (activity.suppressKernelSwitchEvents) {
            return;
        }
        View view = activity.errorOverlay;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("errorOverlay");
            throw null;
        }
        if (view.getVisibility() != View.VISIBLE || activity.kernelMode != ErrorOverlayUpdateKind.KERNEL) {
            return;
        }
        View compatButton = activity.errorKernelModeCompatButton;
        if (compatButton == null) {
            Intrinsics.throwUninitializedPropertyAccessException("errorKernelModeCompatButton");
            throw null;
        }
        // Any id other than the compat button's counts as system.
        String mode = checkedId == compatButton.getId() ? "compat" : "system";
        // While a kernel operation is active the switch is refused, and updateKernelModeViews is
        // called instead.
        if (WebViewKernelManager.progress.active) {
            MainActivity.updateKernelModeViews(activity);
            return;
        }
        // Disables the kernel controls and raises kernelInstallSequence before either path;
        // kernelEpoch is raised only for the system choice.
        activity.setKernelModeEnabled(false);
        activity.kernelInstallSequence++;
        if (!mode.equals("compat")) {
            activity.kernelEpoch++;
        }
        if (mode.equals("system")) {
            boolean isUpgraded = WebViewKernelManager.isUpgraded();
            activity.forceKernelUpdate = false;
            Application application = activity.getApplication();
            Intrinsics.checkNotNullExpressionValue(application, "getApplication(...)");
            WebViewKernelManager.setSystemPreference(application);
            // The message adds a restart note when WebViewKernelManager reports an upgrade.
            activity.kernelUpdateEvaluation = new ErrorOverlayKernelUpdateEvaluation(isUpgraded ? "已切回系统 WebView，重启后生效。" : "已切回系统 WebView。", RecoveryAction.NONE, null);
            activity.refreshErrorPanel();
            return;
        }
        if (mode.equals("compat")) {
            activity.forceKernelUpdate = true;
            activity.startKernelInstall(activity.errorUrl, false);
            return;
        }
        activity.setKernelModeEnabled(true);
        MainActivity.updateKernelModeViews(activity);
    }
}
