package app.webview2;

import im.miyu.app.MainActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StartupCallback implements Function0 {
    public final boolean flag;
    public final MainActivity activity;
    public final ActivityTask callback;

    public StartupCallback(boolean flag, MainActivity mainActivity, ActivityTask runnable) {
        this.flag = flag;
        this.activity = mainActivity;
        this.callback = runnable;
    }

    /**
     * kernelInstalling is only ever set here, never cleared. The follow-up callback may be null.
     */
    @Override
    public final Object invoke() {
        if (this.flag) {
            this.activity.kernelInstalling = true;
        } else {
            int i = MainActivity.DEFAULT_MODE;
        }
        ActivityTask runnable = this.callback;
        if (runnable != null) {
            runnable.invoke();
        }
        return Unit.INSTANCE;
    }
}
