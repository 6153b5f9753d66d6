package app.webview2;

import im.miyu.app.MainActivity;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Kind 0 needs the page to be current and the session URL to equal the expected href exactly. Any
 * other kind defers to isPageNamed with that href.
 */
public final class LaunchCondition implements Function0 {
    public final int kind;
    public final MainActivity activity;
    public final long token;
    public final NativeWebViewHolder session;
    public final long timestamp;
    public final ForegroundHealthSnapshot expected;

    public LaunchCondition(MainActivity mainActivity, long token, NativeWebViewHolder webController, long timestamp, ForegroundHealthSnapshot webRuntimeHealth, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.token = token;
        this.session = webController;
        this.timestamp = timestamp;
        this.expected = webRuntimeHealth;
    }

    @Override
    public final Object invoke() {
        ForegroundHealthSnapshot w = this.expected;
        switch (this.kind) {
            case 0:
                return Boolean.valueOf(this.activity.isCurrentPageToken(this.token, this.session, this.timestamp) && Intrinsics.areEqual(this.session.currentUrl(), w.href));
            default:
                return Boolean.valueOf(this.activity.isPageNamed(this.token, this.session, this.timestamp, w.href));
        }
    }
}
