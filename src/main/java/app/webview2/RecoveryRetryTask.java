/*
 * Delayed step of a WebView recovery attempt. It checks that the attempt is still relevant, brings
 * the current holder back into view, and then either reports a failed verification or starts a
 * health probe. Each failure path calls verifyRecoveryResult with a reason code, such as
 * blank_url_after_recovery:, prefixed to the original reason, and returns. The success path posts
 * a RecoveryTimeoutTask and evaluates a probe script whose RecoveryProbeCallback shares one guard
 * with that timeout.
 */
package app.webview2;

import im.miyu.app.MainActivity;

import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class RecoveryRetryTask implements Runnable {
    public final NativeWebViewHolder holder;
    public final MainActivity activity;
    public final Long expectedGeneration;
    public final long recoveryId;
    public final String reason;
    public final String pageUrl;
    public final boolean forceReload;
    public final int attempt;
    public final boolean clearState;
    public final boolean notifyUser;
    public final long recoveryStartedAt;

    public RecoveryRetryTask(NativeWebViewHolder holder, MainActivity activity, Long expectedGeneration, long recoveryId, String reason, String pageUrl, boolean forceReload, int attempt, boolean clearState, boolean notifyUser, long recoveryStartedAt) {
        this.holder = holder;
        this.activity = activity;
        this.expectedGeneration = expectedGeneration;
        this.recoveryId = recoveryId;
        this.reason = reason;
        this.pageUrl = pageUrl;
        this.forceReload = forceReload;
        this.attempt = attempt;
        this.clearState = clearState;
        this.notifyUser = notifyUser;
        this.recoveryStartedAt = recoveryStartedAt;
    }

    @Override
    public void run() {
        // Abort if the holder was replaced/detached (generation/recovery guard)
        NativeWebViewHolder holder = this.holder;
        // A null captured holder skips the holder and generation checks, leaving only the recovery
        // id check.
        if (holder != null) {
            MainActivity activity = this.activity;
            boolean sameHolder = activity.webViewHolder == holder;
            if (!sameHolder) return;

            Long expectedGeneration = this.expectedGeneration;
            // A null expectedGeneration fails this test, so a task built with a holder but no
            // generation always returns here.
            boolean generationOk = expectedGeneration != null && activity.activePageToken == expectedGeneration.longValue();
            if (!generationOk) return;
        }

        MainActivity activity = this.activity;
        long recoveryId = this.recoveryId;
        // A recovery that is no longer current stops here, whatever holder is attached.
        boolean current = activity.isRecoveryCurrent(recoveryId);
        if (!current) return;

        // The holder is read again from the activity, because the captured one may be null.
        NativeWebViewHolder currentHolder = activity.webViewHolder;
        String reason = this.reason;
        String pageUrl = this.pageUrl;
        boolean forceReload = this.forceReload;
        int attempt = this.attempt;
        boolean clearState = this.clearState;
        boolean notifyUser = this.notifyUser;
        long recoveryStartedAt = this.recoveryStartedAt;

        if (currentHolder == null) {
            activity.verifyRecoveryResult(attempt, recoveryId, recoveryStartedAt,
                    ReasonFormatter.concat("missing_holder_after_recovery:", reason),
                    reason, pageUrl, forceReload, clearState, notifyUser);
            return;
        }

        // The page token is read before resume and reattachment, and this same value is passed to
        // both the timeout and the probe callback.
        long activeToken = activity.activePageToken;
        currentHolder.resume();
        activity.ensureWebViewAttached();
        activity.refreshWebViewVisibility();
        activity.pushInsetsToWebView();

        String url = currentHolder.currentUrl();
        // A null URL, a blank URL and about:blank all count as no page loaded.
        if (url == null || StringsKt.isBlank(url) || url.equals("about:blank")) {
            activity.verifyRecoveryResult(attempt, recoveryId, recoveryStartedAt,
                    ReasonFormatter.concat("blank_url_after_recovery:", reason),
                    reason, pageUrl, forceReload, clearState, notifyUser);
            return;
        }
        // A page still on a native boot URL is reported as a bootstrap timeout.
        if (MainActivity.isNativeBootUrl(url)) {
            activity.verifyRecoveryResult(attempt, recoveryId, recoveryStartedAt,
                    ReasonFormatter.concat("native_bootstrap_timeout_after_recovery:", reason),
                    reason, pageUrl, forceReload, clearState, notifyUser);
            return;
        }
        // When checkPostRecoveryUrlTransfer returns true, this task stops without reporting a
        // result itself.
        boolean urlTransfer = activity.checkPostRecoveryUrlTransfer(recoveryId, currentHolder,
                activeToken, reason, pageUrl, forceReload, attempt, clearState, notifyUser, recoveryStartedAt);
        if (urlTransfer) return;

        boolean committed = currentHolder.isReadyForCurrentGeneration();
        if (!committed) {
            activity.verifyRecoveryResult(attempt, recoveryId, recoveryStartedAt,
                    ReasonFormatter.concat("main_frame_not_committed_after_recovery:", reason),
                    reason, pageUrl, forceReload, clearState, notifyUser);
            return;
        }
        // The timeout task and the probe callback receive the same guard, and the callback also
        // receives the timeout task itself.
        Ref.BooleanRef guard = new Ref.BooleanRef();
        RecoveryTimeoutTask timeout = new RecoveryTimeoutTask(guard, activity, recoveryId, currentHolder, activeToken,
                reason, pageUrl, forceReload, attempt, clearState, notifyUser, recoveryStartedAt);
        // The timeout is posted before the script is evaluated, so it is already pending if the
        // probe never answers.
        activity.mainHandler.postDelayed(timeout, activity.healthProbeTimeoutMs);
        currentHolder.evaluateScript(MainActivity.buildHealthProbeScript(true),
                new RecoveryProbeCallback(activity, recoveryId, currentHolder, activeToken, guard, reason, pageUrl,
                        forceReload, attempt, clearState, notifyUser, recoveryStartedAt, timeout));
    }
}
