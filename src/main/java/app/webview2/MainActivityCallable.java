/*
 * Binds a MainActivity and one page identity (token, holder and page token) into a no-argument
 * callback whose behavior is chosen by kind. Kind 1 discards the WebView and schedules foreground
 * recovery, but only while that page is still current. Every other kind just returns the result of
 * isCurrentPageToken, so callers can test whether the captured page has gone stale.
 */
package app.webview2;

import im.miyu.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MainActivityCallable implements Function0 {
    public final int kind;
    public final MainActivity activity;
    public final long token;
    public final NativeWebViewHolder holder;
    public final long pageToken;

    public MainActivityCallable(MainActivity activity, long token, NativeWebViewHolder holder, long pageToken, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.token = token;
        this.holder = holder;
        this.pageToken = pageToken;
    }

    @Override
    public final Object invoke() {
        // kind picks the action; all three check the captured token, holder and page token
        // against the activity's current page.
        switch (this.kind) {
            case 0:
                // The check result is boxed into the Object that Function0.invoke must return.
                return this.activity.isCurrentPageToken(this.token, this.holder, this.pageToken);
            case 1:
                MainActivity activity = this.activity;
                long token = this.token;
                NativeWebViewHolder holder = this.holder;
                long pageToken = this.pageToken;
                // When the page has changed since capture, nothing happens, so a stale callback
                // cannot tear down a newer WebView.
                if (activity.isCurrentPageToken(token, holder, pageToken)) {
                    activity.discardWebView(holder);
                    // Recovery is scheduled only after discardWebView, and the reason string marks
                    // this as the post-resume visual-state timeout path.
                    MainActivity.scheduleForegroundRecovery(activity, token, holder, pageToken, "visual_state_timeout_after_resume", 0L, 96);
                }
                // Function0 requires a value, so this action returns Unit.
                return Unit.INSTANCE;
            default:
                return this.activity.isCurrentPageToken(this.token, this.holder, this.pageToken);
        }
    }
}
