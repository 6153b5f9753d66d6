package app.webview2;

import im.miyu.app.MainActivity;

import L0.f;
import T0.a_2;

public final class MainActivityCallable implements a_2 {
    public final int kind;
    public final MainActivity activity;
    public final long startTime;
    public final WebController state;
    public final long deadline;

    public MainActivityCallable(MainActivity mainActivity, long startTime, WebController webController, long deadline, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.startTime = startTime;
        this.state = webController;
        this.deadline = deadline;
    }

    @Override
    public final Object a() {
        // kind picks the action; all three check the captured start time, controller and deadline
        // against the activity's current page.
        switch (this.kind) {
            case 0:
                int i = MainActivity.DEFAULT_MODE;
                return this.activity.isCurrentPageToken(this.startTime, this.state, this.deadline);
            case 1:
                int i2 = MainActivity.DEFAULT_MODE;
                MainActivity mainActivity = this.activity;
                long start = this.startTime;
                WebController webController = this.state;
                long end = this.deadline;
                // Runs only if this callback still belongs to the current page, so a late timeout
                // from an older page leaves the current WebView alone.
                if (mainActivity.isCurrentPageToken(start, webController, end)) {
                    mainActivity.discardWebView(webController);
                    MainActivity.scheduleForegroundRecovery(mainActivity, start, webController, end, "visual_state_timeout_after_resume", 0L, 96);
                }
                return f.c;
            default:
                int i3 = MainActivity.DEFAULT_MODE;
                return this.activity.isCurrentPage(this.startTime, this.state, this.deadline);
        }
    }
}
