package app.webview2;

import im.miyu.app.MainActivity;

import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

/**
 * Delayed step of a WebView recovery. It rechecks that the recovery still applies, revives the
 * current holder, then classifies the outcome and ends with a health-probe script.
 */
public final class RecoveryRetryTask implements Runnable {
    public final NativeWebViewHolder holder;
    public final MainActivity activity;
    public final Long expectedGeneration;
    public final long recoveryId;
    public final String packageKey;
    public final String source;
    public final boolean forceRefresh;
    public final int attempt;
    public final boolean flagI;
    public final boolean flagJ;
    public final long delayMs;

    public RecoveryRetryTask(NativeWebViewHolder holder, MainActivity activity, Long expectedGeneration, long recoveryId, String packageKey, String source, boolean forceRefresh, int attempt, boolean flagI, boolean flagJ, long delayMs) {
        this.holder = holder;
        this.activity = activity;
        this.expectedGeneration = expectedGeneration;
        this.recoveryId = recoveryId;
        this.packageKey = packageKey;
        this.source = source;
        this.forceRefresh = forceRefresh;
        this.attempt = attempt;
        this.flagI = flagI;
        this.flagJ = flagJ;
        this.delayMs = delayMs;
    }

    @Override
    public void run() {
        // Abort if the holder was replaced/detached (generation/recovery guard)
        NativeWebViewHolder holder = this.holder;
        // A null captured holder skips the holder and generation checks, and only the recovery id
        // check below still applies.
        if (holder != null) {
            MainActivity activity = this.activity;
            boolean sameHolder = activity.webController == holder;
            if (!sameHolder) return;

            Long expectedGeneration = this.expectedGeneration;
            // A null expectedGeneration aborts just like a mismatched one.
            boolean generationOk = expectedGeneration != null && activity.activePageToken == expectedGeneration.longValue();
            if (!generationOk) return;
        }

        MainActivity activity = this.activity;
        long recoveryId = this.recoveryId;
        boolean current = activity.isRecoveryCurrent(recoveryId);
        if (!current) return;

        // The holder is read again from the activity, so it can differ from the captured one when
        // that was null.
        NativeWebViewHolder holder2 = activity.webController;
        String packageKey = this.packageKey;
        String source = this.source;
        boolean forceRefresh = this.forceRefresh;
        int bootMode = this.attempt;
        boolean flagI = this.flagI;
        boolean flagJ = this.flagJ;
        long delayMs = this.delayMs;

        if (holder2 == null) {
            activity.verifyRecoveryResult(bootMode, recoveryId, delayMs,
                    ReasonFormatter.concat("missing_holder_after_recovery:", packageKey),
                    packageKey, source, forceRefresh, flagI, flagJ);
            return;
        }

        // The token is read before resume and reattachment, so later checks compare against the
        // generation this attempt started on.
        long activeToken = activity.activePageToken;
        holder2.resume();
        activity.ensureWebViewAttached();
        activity.refreshWebViewVisibility();
        activity.pushInsetsToWebView();

        String url = holder2.currentUrl();
        // Each check below reports one reason and stops. Reordering them changes which reason is
        // reported when several apply.
        if (url == null || StringsKt.isBlank(url) || url.equals("about:blank")) {
            activity.verifyRecoveryResult(bootMode, recoveryId, delayMs,
                    ReasonFormatter.concat("blank_url_after_recovery:", packageKey),
                    packageKey, source, forceRefresh, flagI, flagJ);
            return;
        }
        if (MainActivity.isSafeUrl(url)) {
            activity.verifyRecoveryResult(bootMode, recoveryId, delayMs,
                    ReasonFormatter.concat("native_bootstrap_timeout_after_recovery:", packageKey),
                    packageKey, source, forceRefresh, flagI, flagJ);
            return;
        }
        boolean urlTransfer = activity.checkPostRecoveryUrlTransfer(recoveryId, holder2,
                activeToken, packageKey, source, forceRefresh, bootMode, flagI, flagJ, delayMs);
        if (urlTransfer) return;

        boolean committed = holder2.isReadyForCurrentGeneration();
        if (!committed) {
            activity.verifyRecoveryResult(bootMode, recoveryId, delayMs,
                    ReasonFormatter.concat("main_frame_not_committed_after_recovery:", packageKey),
                    packageKey, source, forceRefresh, flagI, flagJ);
            return;
        }
        Ref.BooleanRef guard = new Ref.BooleanRef();
        RecoveryTimeoutTask timeout = new RecoveryTimeoutTask(guard, activity, recoveryId, holder2, activeToken,
                packageKey, source, forceRefresh, bootMode, flagI, flagJ, delayMs);
        // The timeout is posted before the probe runs, so a script that never calls back still
        // ends the attempt. The timeout and the probe callback share the same guard object.
        activity.mainHandler.postDelayed(timeout, activity.documentTimeout);
        holder2.evaluateScript(MainActivity.buildHealthProbeScript(true),
                new RecoveryProbeCallback(activity, recoveryId, holder2, activeToken, guard, packageKey, source,
                        forceRefresh, bootMode, flagI, flagJ, delayMs, timeout));
    }
}
