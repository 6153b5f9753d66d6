package app.webview2;

import im.miyu.app.MainActivity;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Kind 0 needs the page to be current and the holder URL to equal the expected href exactly. Any
 * other kind defers to isPageAtUrl with that href.
 */
public final class LaunchCondition implements Function0 {
    public final int kind;
    public final MainActivity activity;
    public final long token;
    public final NativeWebViewHolder holder;
    public final long pageToken;
    public final ForegroundHealthSnapshot expected;

    public LaunchCondition(MainActivity activity, long token, NativeWebViewHolder holder, long pageToken, ForegroundHealthSnapshot expected, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.token = token;
        this.holder = holder;
        this.pageToken = pageToken;
        this.expected = expected;
    }

    @Override
    public final Object invoke() {
        ForegroundHealthSnapshot expected = this.expected;
        switch (this.kind) {
            case 0:
                return Boolean.valueOf(this.activity.isCurrentPageToken(this.token, this.holder, this.pageToken) && Intrinsics.areEqual(this.holder.currentUrl(), expected.href));
            default:
                return Boolean.valueOf(this.activity.isPageAtUrl(this.token, this.holder, this.pageToken, expected.href));
        }
    }
}
