/*
 * Handles the JSON string returned by the post-resume JS health probe and chooses the next
 * recovery step. It shares the probeState flag with ProbeTimeoutRunnable: whichever of the two
 * sets the flag first acts, and a winning result also removes the queued timeout. Each outcome
 * leads to its own action on MainActivity. Invalid or not-ok reports, startup errors, runtime
 * recovery, healthy pages and unhealthy pages can each lead to another health probe with a reason
 * string, a scheduled recovery, a visual-state request, a recorded recovery attempt, or only a
 * visibility refresh.
 */
package app.webview2;

import android.util.Log;

import im.miyu.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * 恢复探针 JS 回调：解析探针结果，决定是否触发页面恢复。
 */
public final class ResumeProbeCallback implements Function1 {
    public final MainActivity activity;
    public final long token;
    public final NativeWebViewHolder holder;
    public final long pageToken;
    public final Ref.BooleanRef probeState;
    public final ProbeTimeoutRunnable timeoutTask;
    /**
     * allowRetry gates every follow-up probe, visual-state request and scheduled recovery.
     * showMessages is only forwarded to handleForegroundHealthProbe and ForegroundResumeAction.
     */
    public final boolean allowRetry;
    public final boolean showMessages;

    public ResumeProbeCallback(MainActivity activity, long token,
                               NativeWebViewHolder holder, long pageToken,
                               Ref.BooleanRef probeState,
                               ProbeTimeoutRunnable timeoutTask,
                               boolean allowRetry, boolean showMessages) {
        this.activity = activity;
        this.token = token;
        this.holder = holder;
        this.pageToken = pageToken;
        this.probeState = probeState;
        this.timeoutTask = timeoutTask;
        this.allowRetry = allowRetry;
        this.showMessages = showMessages;
    }

    @Override
    public Object invoke(Object result) {
        String json = (String) result;
        // A result for a page that is no longer current, or one arriving after the timeout has set
        // the flag, is dropped.
        if (activity.isCurrentPageToken(token, holder, pageToken) && !probeState.element) {
            probeState.element = true;
            // The flag alone would already stop the timeout, but removing it also drops the queued
            // callback from the handler.
            activity.mainHandler.removeCallbacks(timeoutTask);
            JSONObject report = MainActivity.parseJsonObject(json);
            // A string that parseJsonObject cannot turn into an object counts as an invalid probe.
            // When allowRetry is false, this case and the not-ok case do nothing at all.
            if (report == null) {
                if (allowRetry) {
                    activity.handleForegroundHealthProbe(
                            token, holder, pageToken, "invalid_js_probe_after_resume", showMessages);
                }
            } else if (!report.optBoolean("ok", false)) {
                if (allowRetry) {
                    activity.handleForegroundHealthProbe(
                            token, holder, pageToken, "js_probe_error_after_resume", showMessages);
                }
            } else {
                ForegroundHealthSnapshot health = activity.parseHealthReport(report);
                String runtime = health.runtimeState;
                // A non-blank runtimeState is only logged here. Its exact value picks the branch
                // further down.
                if (!StringsKt.isBlank(runtime)) {
                    Log.w("NativeWebView",
                            "Web runtime recovery state after resume: " + health.describe());
                }
                String startup = health.startupState;
                // On a startup error the visibility is refreshed first. A chunk error judged
                // recoverable gets another probe when allowRetry is set. Any other error records a
                // recovery attempt, whatever allowRetry is.
                if (startup.equals("error")) {
                    Log.e("NativeWebView", "Web startup failed after resume: " + health.describe());
                    activity.refreshWebViewVisibility();
                    if (!MainActivity.isRecoverableChunkError(health)) {
                        activity.recordRecoveryAttempt();
                    } else if (allowRetry) {
                        activity.handleForegroundHealthProbe(
                                token, holder, pageToken, "startup_error_after_resume", showMessages);
                    }
                } else if (!runtime.equals("recovering") && !runtime.equals("retrying")) {
                    // This branch is reached when runtimeState is anything other than recovering
                    // or retrying, including blank.
                    if (health.healthy) {
                        if (allowRetry) {
                            // The two MainActivityCallable instances differ only in their last
                            // argument, 0 here and 1 for onMiss. They are passed, together with
                            // visualStateWaitMs and the timeout reason, to
                            // requestForegroundVisualState.
                            MainActivityCallable onReport = new MainActivityCallable(activity, token, holder, pageToken, 0);
                            ForegroundResumeAction onResume = new ForegroundResumeAction(
                                    activity, holder, pageToken, health,
                                    token, showMessages);
                            MainActivityCallable onMiss = new MainActivityCallable(activity, token, holder, pageToken, 1);
                            activity.requestForegroundVisualState(
                                    holder, onReport, "visual_state_timeout_after_resume",
                                    activity.visualStateWaitMs, onResume, onMiss);
                        } else {
                            // Without allowRetry, a healthy page only gets its visibility
                            // refreshed.
                            activity.refreshWebViewVisibility();
                        }
                    } else {
                        Log.w("NativeWebView",
                                "Foreground health probe failed after resume: " + health.describe());
                        // When startup is still loading or rendering, the reason names that stage.
                        // For example, rendering gives startup_rendering_after_resume.
                        if (startup.equals("loading") || startup.equals("rendering")) {
                            activity.refreshWebViewVisibility();
                            if (allowRetry) {
                                String reason = startup.equals("rendering")
                                        ? "startup_rendering_after_resume"
                                        : "startup_loading_after_resume";
                                // A non-null delay means the startup watchdog is still active, so
                                // recovery is scheduled after that deadline instead of probing
                                // now. A null delay falls back to an immediate probe.
                                Long delayMs = activity.computeWatchdogDeadline(health);
                                if (delayMs != null) {
                                    String status = health.describe();
                                    Log.i("NativeWebView", "Web startup watchdog is active after resume; waiting for its deadline,"
                                            + " reason=" + reason + " delayMs=" + delayMs + " " + status);
                                    MainActivity.scheduleForegroundRecovery(
                                            activity, token, holder, pageToken,
                                            reason, delayMs, 16);
                                } else {
                                    activity.handleForegroundHealthProbe(
                                            token, holder, pageToken, reason, showMessages);
                                }
                            }
                        } else if (health.documentHidden) {
                            // A document that stays hidden keeps the current page. The probe is
                            // repeated only when allowRetry is set.
                            Log.w("NativeWebView",
                                    "Web document remained hidden after Activity resumed; preserving the page: "
                                            + health.describe());
                            activity.refreshWebViewVisibility();
                            if (allowRetry) {
                                activity.handleForegroundHealthProbe(
                                        token, holder, pageToken,
                                        "document_hidden_after_resume", showMessages);
                            }
                        } else if (allowRetry) {
                            // Any other failure builds its reason from blockReason, so a
                            // blockReason of foo becomes foo_after_resume.
                            activity.handleForegroundHealthProbe(
                                    token, holder, pageToken,
                                    health.blockReason().concat("_after_resume"), showMessages);
                        }
                    }
                } else {
                    // When runtimeState is recovering or retrying, the page is left to recover on
                    // its own, and a recovery is scheduled with zero delay when allowRetry is set.
                    Log.i("NativeWebView", "Waiting for Web runtime recovery after resume: " + health.describe());
                    activity.refreshWebViewVisibility();
                    if (allowRetry) {
                        MainActivity.scheduleForegroundRecovery(
                                activity, token, holder, pageToken,
                                "runtime_recovery_after_resume", 0L, 96);
                    }
                }
            }
        }
        return Unit.INSTANCE;
    }
}
