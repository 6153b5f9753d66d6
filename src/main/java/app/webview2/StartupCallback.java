package app.webview2;

import im.miyu.app.MainActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StartupCallback implements Function0 {
    public final boolean flag;
    public final MainActivity activity;
    public final ActivityTask callback;

    public StartupCallback(boolean flag, MainActivity activity, ActivityTask callback) {
        this.flag = flag;
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * kernelInstalling is only ever set here, never cleared. The follow-up callback may be null.
     */
    @Override
    public final Object invoke() {
        if (this.flag) {
            this.activity.kernelInstalling = true;
        }
        ActivityTask callback = this.callback;
        if (callback != null) {
            callback.invoke();
        }
        return Unit.INSTANCE;
    }
}
