/*
 * Serves the error overlay's buttons through one click listener whose mode, fixed at construction,
 * picks the action. Mode 0 cycles the kernel upgrade source and starts a guarded background task,
 * and mode 2 launches the installer for a downloaded kernel APK. Modes 1, 3, 4 and 5 run optional
 * actions stored on the activity, and any other mode retries the page. Every branch reads and
 * writes state held on the activity; the listener keeps only its mode and activity.
 */
package app.webview2;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import im.miyu.app.MainActivity;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class ErrorOverlayClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public ErrorOverlayClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                MainActivity activity = this.activity;
                // Acts only while the overlay is in kernel mode, is on screen, and no kernel
                // operation is reported active; otherwise the click is ignored.
                if (activity.kernelMode == ErrorOverlayUpdateKind.KERNEL) {
                    View overlay = activity.errorOverlay;
                    if (overlay == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("errorOverlay");
                        throw null;
                    }
                    if (overlay.getVisibility() == View.VISIBLE) {
                        if (!WebViewKernelManager.progress.active) {
                            Application application = activity.getApplication();
                            Intrinsics.checkNotNullExpressionValue(application, "getApplication(...)");
                            String sourcePreference = WebViewKernelManager.getSourcePreference(application);
                            // Cycles the upgrade source: auto -> installed -> local -> auto
                            String nextSource = "auto";
                            // Any stored value other than "auto" or "installed", including an
                            // unrecognized one, ends up as "auto".
                            if (sourcePreference.equals("auto")) {
                                nextSource = "installed";
                            } else if (sourcePreference.equals("installed")) {
                                nextSource = "local";
                            }
                            String storedSource = nextSource.equals("installed") ? "installed" : nextSource.equals("local") ? "local" : "auto";
                            // apply() updates the in-memory preferences at once and writes to disk
                            // in the background, so the call does not block the click.
                            application.getSharedPreferences("native_webview_kernel", Context.MODE_PRIVATE).edit().putString("kernel_upgrade_source_preference", storedSource).apply();
                            MainActivity.updateKernelModeViews(activity);
                            String errorUrl = activity.errorUrl;
                            // Raises kernelInstallSequence and hands the new value to the task
                            // together with the failed page URL; the task runs on
                            // backgroundExecutor, off the main thread.
                            long sequence = activity.kernelInstallSequence + 1;
                            activity.kernelInstallSequence = sequence;
                            GenerationGuardedTask task = new GenerationGuardedTask(activity, sequence, errorUrl, 0);
                            activity.backgroundExecutor.execute(task);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            case 1: {
                // When apkDownloadAction is null the click does nothing.
                NavigationTask task = this.activity.apkDownloadAction;
                if (task != null) {
                    task.invoke();
                    return;
                }
                return;
            }
            case 2: {
                MainActivity activity = this.activity;
                Object outcome = Unit.INSTANCE;
                Application application = activity.getApplication();
                Intrinsics.checkNotNullExpressionValue(application, "getApplication(...)");
                // Needs a downloaded kernel APK reported ready; with none, a short toast is shown
                // and nothing is launched.
                CachedKernelApkInfo readyKernel = WebViewKernelManager.getReadyKernel(application);
                if (readyKernel == null) {
                    Toast.makeText(activity, "未找到已下载的最新内核 APK", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Without permission to install unknown apps, opens the system settings page for
                // this package instead of the installer; a failure to open it is swallowed, and
                // the install is not attempted in this click.
                boolean canRequestPackageInstalls = activity.getPackageManager().canRequestPackageInstalls();
                if (!canRequestPackageInstalls) {
                    Toast.makeText(activity, "请先允许安装未知应用", Toast.LENGTH_LONG).show();
                    try {
                        Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        return;
                    } catch (Throwable thrown) {
                        return;
                    }
                }
                File apkFile = readyKernel.apkFile;
                // The content URI's authority is derived from the package name and the
                // ".fileprovider" suffix.
                Uri uri = FileProvider.getUriForFile(activity, ReasonFormatter.concat(activity.getPackageName(), ".fileprovider"), apkFile);
                Object installResult;
                try {
                    Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");
                    intent.setData(uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // FLAG_GRANT_READ_URI_PERMISSION is what the installer needs to read the
                    // content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(intent);
                    // installResult holds Unit on success or a Result.Failure carrying the thrown
                    // error.
                    installResult = outcome;
                } catch (Throwable thrown) {
                    installResult = new Result.Failure(thrown);
                }
                // Falls back to a plain VIEW intent when the installer intent fails
                if (installResult instanceof Result.Failure) {
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(intent);
                    } catch (Throwable thrown) {
                        outcome = new Result.Failure(thrown);
                    }
                    // outcome is still Unit if the VIEW intent started, so a successful fallback
                    // clears the earlier failure and no error toast appears; the second error
                    // reaches the log only when both intents throw.
                    installResult = outcome;
                }
                Throwable e = installResult instanceof Result.Failure ? ((Result.Failure) installResult).exception : null;
                if (e != null) {
                    Log.e("NativeWebView", "Failed to launch kernel apk installer", e);
                    Toast.makeText(activity, "打开安装器失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case 3: {
                // Modes 3, 4 and 5 each invoke one optional activity callback (errorAction,
                // errorSecondaryAction or kernelAction) and ignore the click when it is null.
                Function0 callback = this.activity.errorAction;
                if (callback != null) {
                    callback.invoke();
                    return;
                }
                return;
            }
            case 4: {
                Function0 callback = this.activity.errorSecondaryAction;
                if (callback != null) {
                    callback.invoke();
                    return;
                }
                return;
            }
            case 5: {
                Function0 callback = this.activity.kernelAction;
                if (callback != null) {
                    callback.invoke();
                    return;
                }
                return;
            }
            default: {
                MainActivity activity = this.activity;
                // Any other mode retries only when the activity marks the error as retryable.
                if (activity.canRetry) {
                    activity.resumeOrReloadWebView();
                    return;
                }
                return;
            }
        }
    }
}
