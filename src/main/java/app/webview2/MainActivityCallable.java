package app.webview2;

import im.miyu.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MainActivityCallable implements Function0 {
    public final int kind;
    public final MainActivity activity;
    public final long startTime;
    public final NativeWebViewHolder state;
    public final long deadline;

    public MainActivityCallable(MainActivity mainActivity, long startTime, NativeWebViewHolder webController, long deadline, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.startTime = startTime;
        this.state = webController;
        this.deadline = deadline;
    }

    @Override
    public final Object invoke() {
        // kind picks the action; all three check the captured start time, controller and deadline
        // against the activity's current page.
        switch (this.kind) {
            case 0:
                return this.activity.isCurrentPageToken(this.startTime, this.state, this.deadline);
            case 1:
                MainActivity mainActivity = this.activity;
                long start = this.startTime;
                NativeWebViewHolder webController = this.state;
                long end = this.deadline;
                // Runs only if this callback still belongs to the current page, so a late timeout
                // from an older page leaves the current WebView alone.
                if (mainActivity.isCurrentPageToken(start, webController, end)) {
                    mainActivity.discardWebView(webController);
                    MainActivity.scheduleForegroundRecovery(mainActivity, start, webController, end, "visual_state_timeout_after_resume", 0L, 96);
                }
                return Unit.INSTANCE;
            default:
                return this.activity.isCurrentPageToken(this.startTime, this.state, this.deadline);
        }
    }
}
