/*
 * Callback that can mark the activity as installing a kernel, then runs an optional command and
 * returns Unit.
 */
package app.webview2;

import im.miyu.app.MainActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StartupCallback implements Function0 {
    public final boolean markKernelInstalling;
    public final MainActivity activity;
    public final MainActivityCommand callback;

    public StartupCallback(boolean markKernelInstalling, MainActivity activity, MainActivityCommand callback) {
        this.markKernelInstalling = markKernelInstalling;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        // The flag is set before the command runs, so the command already sees kernelInstalling as
        // true. A null command just leaves the flag change.
        if (this.markKernelInstalling) {
            this.activity.kernelInstalling = true;
        }
        MainActivityCommand callback = this.callback;
        if (callback != null) {
            callback.invoke();
        }
        return Unit.INSTANCE;
    }
}
