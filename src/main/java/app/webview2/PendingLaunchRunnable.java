/*
 * Delayed launch step. It clears the activity's pending launch token if that token is still this
 * one, then resumes loading with the first-load timeout only when the token, holder and page token
 * still identify the current page.
 */
package app.webview2;

import im.miyu.app.MainActivity;

public final class PendingLaunchRunnable implements Runnable {
    public final MainActivity activity;
    public final NativeWebViewHolder holder;
    public final long pageToken;
    public final long token;

    public PendingLaunchRunnable(MainActivity mainActivity, long token, NativeWebViewHolder holder, long pageToken) {
        this.activity = mainActivity;
        this.token = token;
        this.holder = holder;
        this.pageToken = pageToken;
    }

    @Override
    public final void run() {
        // A newer launch that replaced the pending token is left untouched.
        if (this.activity.pendingLaunchToken == this.token) {
            this.activity.pendingLaunchToken = 0L;
        }
        if (this.activity.isCurrentPageToken(this.token, this.holder, this.pageToken)) {
            this.activity.handleResumeLoad(this.token, this.activity.firstLoadTimeoutMs, true);
        }
    }
}
