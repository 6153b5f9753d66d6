package app.webview2;

import im.miyu.app.MainActivity;

public final class PendingLaunchRunnable implements Runnable {
    public final MainActivity activity;
    public final NativeWebViewHolder session;
    public final long sessionId;
    public final long token;

    public PendingLaunchRunnable(MainActivity mainActivity, long token, NativeWebViewHolder webController, long sessionId) {
        this.activity = mainActivity;
        this.token = token;
        this.session = webController;
        this.sessionId = sessionId;
    }

    @Override
    public final void run() {
        // Cleared only if it still holds this token, so a newer load's stamp is left alone.
        if (this.activity.lastLoadTime == this.token) {
            this.activity.lastLoadTime = 0L;
        }
        // Resumes only when this page and session are still current, using the first-load timeout.
        if (this.activity.isCurrentPageToken(this.token, this.session, this.sessionId)) {
            this.activity.handleResumeLoad(this.token, this.activity.firstLoadTimeoutMs, true);
        }
    }
}
