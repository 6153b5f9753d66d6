package app.webview2;

import im.miyu.app.MainActivity;

import kotlin.jvm.internal.Ref;

/**
 * JS 健康探针超时回调。
 * 若 JS 回调未在预期时间内返回且页面仍是当前页面，视为探针失败。
 */
public final class ProbeTimeoutRunnable implements Runnable {
    public final Ref.BooleanRef probeState;
    public final MainActivity activity;
    public final long token;
    public final NativeWebViewHolder holder;
    public final long pageToken;
    public final boolean allowRecovery;

    public ProbeTimeoutRunnable(Ref.BooleanRef probeState, MainActivity activity,
                                long token, NativeWebViewHolder holder,
                                long pageToken, boolean allowRecovery) {
        this.probeState = probeState;
        this.activity = activity;
        this.token = token;
        this.holder = holder;
        this.pageToken = pageToken;
        this.allowRecovery = allowRecovery;
    }

    /**
     * probeState.element is shared with ResumeProbeCallback. Whichever of the timeout and the JS result
     * runs first sets it, so only that one acts. A timeout for a page that is no longer current
     * does nothing.
     */
    @Override
    public void run() {
        if (!probeState.element) {
            if (activity.isCurrentPageToken(token, holder, pageToken)) {
                probeState.element = true;
                activity.handleForegroundHealthProbe(
                        token, holder, pageToken, "js_probe_timeout_after_resume", allowRecovery);
            }
        }
    }
}
