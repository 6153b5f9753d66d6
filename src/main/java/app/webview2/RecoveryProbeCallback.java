/*
 * Turns the string result of a post-recovery JS probe into one outcome for the attempt. It shares
 * the handled flag with a RecoveryTimeoutTask posted on mainHandler: whichever sees the flag unset
 * on a current page sets it, the other returns early once it sees the flag set, and this callback
 * also removes the pending task. The checks run in a fixed order: page currency, handled, URL
 * transfer, current URL, JSON validity, startup error, loading watchdog, hidden document, runtime
 * recovery and overall health. The first that applies decides, and a healthy page goes on to wait
 * for its visual state.
 */
package app.webview2;

import android.os.SystemClock;
import android.util.Log;

import im.miyu.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * Processes the post-recovery JS probe response, checks the page health, and schedules the next reload/wait if needed.
 */
public final class RecoveryProbeCallback implements Function1 {
  public final MainActivity activity;
  public final long recoveryId;
  public final NativeWebViewHolder holder;
  public final long pageToken;
  public final Ref.BooleanRef handled;
  public final String reason;
  public final String pageUrl;
  public final boolean forceReload;
  public final int attempt;
  public final boolean clearState;
  public final boolean notifyUser;
  public final long recoveryStartedAt;
  public final RecoveryTimeoutTask timeoutTask;

  public RecoveryProbeCallback(MainActivity activity, long recoveryId, NativeWebViewHolder holder, long pageToken, Ref.BooleanRef handled, String reason, String pageUrl, boolean forceReload, int attempt, boolean clearState, boolean notifyUser, long recoveryStartedAt, RecoveryTimeoutTask timeoutTask) {
    this.activity = activity;
    this.recoveryId = recoveryId;
    this.holder = holder;
    this.pageToken = pageToken;
    this.handled = handled;
    this.reason = reason;
    this.pageUrl = pageUrl;
    this.forceReload = forceReload;
    this.attempt = attempt;
    this.clearState = clearState;
    this.notifyUser = notifyUser;
    this.recoveryStartedAt = recoveryStartedAt;
    this.timeoutTask = timeoutTask;
  }

  @Override
  public final Object invoke(Object result) {
    String json = (String)result;
    // A result for a page that is no longer current is dropped without setting handled, so the
    // timeout task still runs its own currency check.
    if (!this.activity.isCurrentPageToken(this.recoveryId, this.holder, this.pageToken)) {
      return Unit.INSTANCE;
    }
    Ref.BooleanRef handled = this.handled;
    // Set when the timeout task already produced an outcome; a late probe result is then ignored.
    if (handled.element) {
      return Unit.INSTANCE;
    }
    String reason = this.reason;
    String pageUrl = this.pageUrl;
    boolean forceReload = this.forceReload;
    int attempt = this.attempt;
    boolean clearState = this.clearState;
    boolean notifyUser = this.notifyUser;
    MainActivity mainActivity = this.activity;
    long recoveryId = this.recoveryId;
    NativeWebViewHolder nativeWebViewHolder = this.holder;
    long pageToken = this.pageToken;
    long startedAt = this.recoveryStartedAt;
    // A detected URL transfer ends the attempt here; marking handled and removing timeoutTask keep
    // the timeout from verifying the same attempt again.
    if (mainActivity.checkPostRecoveryUrlTransfer(recoveryId, nativeWebViewHolder, pageToken, reason, pageUrl, forceReload, attempt, clearState, notifyUser, startedAt)) {
      handled.element = true;
      mainActivity.mainHandler.removeCallbacks(this.timeoutTask);
      return Unit.INSTANCE;
    }
    // From here every path ends in exactly one outcome, so the flag is claimed and the timeout
    // cancelled before any of them runs.
    handled.element = true;
    mainActivity.mainHandler.removeCallbacks(this.timeoutTask);
    if (!mainActivity.isPageAtUrl(recoveryId, nativeWebViewHolder, pageToken, pageUrl)) {
      mainActivity.verifyRecoveryResult(attempt, recoveryId, startedAt, ReasonFormatter.concat("blank_url_after_recovery:", reason), reason, pageUrl, forceReload, clearState, notifyUser);
      return Unit.INSTANCE;
    }
    JSONObject jsonObject = MainActivity.parseJsonObject(json);
    // An unparsable result and a result whose ok flag is absent or false get different reason
    // prefixes, so the two failures stay distinguishable in verification.
    if (jsonObject == null) {
      mainActivity.verifyRecoveryResult(attempt, recoveryId, startedAt, ReasonFormatter.concat("invalid_js_probe_after_recovery:", reason), reason, pageUrl, forceReload, clearState, notifyUser);
      return Unit.INSTANCE;
    }
    if (!jsonObject.optBoolean("ok", false)) {
      mainActivity.verifyRecoveryResult(attempt, recoveryId, startedAt, ReasonFormatter.concat("js_probe_error_after_recovery:", reason), reason, pageUrl, forceReload, clearState, notifyUser);
      return Unit.INSTANCE;
    }
    ForegroundHealthSnapshot foregroundHealthSnapshot = mainActivity.parseHealthReport(jsonObject);
    String runtimeState = foregroundHealthSnapshot.runtimeState;
    // A non-blank runtime state is only logged here; its value decides the path further down.
    if (!StringsKt.isBlank(runtimeState)) {
      String description = foregroundHealthSnapshot.describe();
      StringBuilder stringBuilder = new StringBuilder("Web runtime recovery state after recovery: ");
      stringBuilder.append(description);
      Log.w("NativeWebView", stringBuilder.toString());
    }
    String startupState = foregroundHealthSnapshot.startupState;
    // refreshWebViewVisibility runs on both error branches. A non-recoverable error records an
    // attempt and ends without verifying or reloading; a recoverable chunk error is verified as a
    // startup error.
    if (startupState.equals("error")) {
      String description = foregroundHealthSnapshot.describe();
      StringBuilder stringBuilder = new StringBuilder("Web startup failed after recovery: ");
      stringBuilder.append(description);
      Log.e("NativeWebView", stringBuilder.toString());
      mainActivity.refreshWebViewVisibility();
      boolean recoverable = MainActivity.isRecoverableChunkError(foregroundHealthSnapshot);
      if (!recoverable) {
        mainActivity.recordRecoveryAttempt();
        return Unit.INSTANCE;
      }
      mainActivity.verifyRecoveryResult(attempt, recoveryId, startedAt, ReasonFormatter.concat("startup_error_after_recovery:", reason), reason, pageUrl, forceReload, clearState, notifyUser);
      return Unit.INSTANCE;
    }
    // loading is 1 for startupState loading or rendering and 0 otherwise; it is an int flag used
    // as a boolean.
    int loading = startupState.equals("loading") ? 1 : 0;
    if (loading == 0) {
      loading = startupState.equals("rendering") ? 1 : 0;
    }
    if (loading != 0) {
      // The returned value is used directly as the reload delay. A null deadline lets a loading
      // page fall through to the runtime and health checks, skipping the hidden-document check
      // below.
      Long deadline = mainActivity.computeWatchdogDeadline(foregroundHealthSnapshot);
      if (deadline != null) {
        long delayMs = deadline.longValue();
        String description = foregroundHealthSnapshot.describe();
        Log.i("NativeWebView", "Web startup watchdog is active after recovery; waiting for its deadline, reason=" + reason + " delayMs=" + delayMs + " " + description);
        // The reload keeps this attempt number and recoveryStartedAt, unlike
        // VisualStateRetryAction, which posts attempt + 1.
        MainActivity.postReloadRequest(mainActivity, reason, pageUrl, forceReload, attempt, clearState, notifyUser, delayMs, startedAt, 768);
        return Unit.INSTANCE;
      }
    }
    // Hidden state is checked only once startup is past loading. With recoveryStartedAt 10000, now
    // 14000 and hiddenDocumentWindowMs 5000, the elapsed 4000 is less than 5000, so it waits. After the
    // window the WebView is discarded and then verified.
    if (loading == 0 && foregroundHealthSnapshot.documentHidden) {
      String hiddenReason = ReasonFormatter.concat("document_hidden_after_recovery:", reason);
      if (SystemClock.elapsedRealtime() - startedAt < mainActivity.hiddenDocumentWindowMs) {
        mainActivity.waitAfterRecovery(attempt, startedAt, mainActivity.hiddenDocumentWindowMs, reason, hiddenReason, pageUrl, forceReload, clearState, notifyUser);
        return Unit.INSTANCE;
      }
      mainActivity.discardWebView(nativeWebViewHolder);
      mainActivity.verifyRecoveryResult(attempt, recoveryId, startedAt, hiddenReason, reason, pageUrl, forceReload, clearState, notifyUser);
      return Unit.INSTANCE;
    }
    // recovering is 1 for runtimeState recovering or retrying.
    int recovering = runtimeState.equals("recovering") ? 1 : 0;
    // Runtime recovery and a not-ready page share the recoveryWaitWindowMs window. recoveryStartedAt
    // must come from SystemClock.elapsedRealtime for these differences to be meaningful.
    long retryWindowMs = mainActivity.recoveryWaitWindowMs;
    if (recovering == 0) {
      recovering = runtimeState.equals("retrying") ? 1 : 0;
    }
    if (recovering != 0) {
      // With recoveryStartedAt 10000, now 25000 and recoveryWaitWindowMs 10000, the elapsed 15000
      // is past the window, so the page is verified with the runtime_recovery reason instead of
      // waiting.
      if (SystemClock.elapsedRealtime() - startedAt < retryWindowMs) {
        String recoveryReason = ReasonFormatter.concat("runtime_recovery_after_recovery:", reason);
        // The wait takes the bare reason and the prefixed reason separately, as the verify calls
        // do.
        mainActivity.waitAfterRecovery(attempt, startedAt, mainActivity.recoveryWaitWindowMs, reason, recoveryReason, pageUrl, forceReload, clearState, notifyUser);
        return Unit.INSTANCE;
      }
      mainActivity.verifyRecoveryResult(attempt, recoveryId, startedAt, ReasonFormatter.concat("unhealthy_page_after_recovery:runtime_recovery:", reason), reason, pageUrl, forceReload, clearState, notifyUser);
      return Unit.INSTANCE;
    }
    if (!foregroundHealthSnapshot.healthy) {
      String description = foregroundHealthSnapshot.describe();
      StringBuilder stringBuilder = new StringBuilder("Foreground health probe failed after recovery: ");
      stringBuilder.append(description);
      Log.w("NativeWebView", stringBuilder.toString());
      // The reason embeds the snapshot's blockReason: block reason b and reason r give
      // unhealthy_page_after_recovery:b:r.
      String unhealthyReason = "unhealthy_page_after_recovery:" + foregroundHealthSnapshot.blockReason() + ":" + reason;
      // Same window as runtime recovery: an unhealthy page inside recoveryWaitWindowMs waits, and
      // one past it is verified.
      if (SystemClock.elapsedRealtime() - startedAt < retryWindowMs) {
        mainActivity.waitAfterRecovery(attempt, startedAt, mainActivity.recoveryWaitWindowMs, reason, unhealthyReason, pageUrl, forceReload, clearState, notifyUser);
        return Unit.INSTANCE;
      }
      mainActivity.verifyRecoveryResult(attempt, recoveryId, startedAt, unhealthyReason, reason, pageUrl, forceReload, clearState, notifyUser);
      return Unit.INSTANCE;
    }
    // Healthy by JS probe: wait for the visual state before confirming the recovery.
    MainActivityCallable tokenCheck = new MainActivityCallable(mainActivity, recoveryId, nativeWebViewHolder, pageToken, 2);
    String timeoutReason = ReasonFormatter.concat("visual_state_timeout_after_recovery:", reason);
    // PostRecoveryPageCheck receives recoveryId as its pageToken and pageToken as its
    // navigationId, plus this snapshot, whose documentId and href it later waits for.
    PostRecoveryPageCheck restoreAction = new PostRecoveryPageCheck(mainActivity, recoveryId, nativeWebViewHolder, pageToken, reason, pageUrl, forceReload, attempt, clearState, notifyUser, startedAt, foregroundHealthSnapshot);
    // VisualStateRetryAction gets the same parameters without the snapshot; it discards the
    // WebView and either posts attempt + 1 or verifies.
    VisualStateRetryAction retryAction = new VisualStateRetryAction(mainActivity, recoveryId, nativeWebViewHolder, pageToken, reason, pageUrl, forceReload, attempt, clearState, notifyUser, startedAt);
    // The visual-state wait lasts visualStateWaitMs, the same limit the page-finished path uses.
    mainActivity.requestForegroundVisualState(nativeWebViewHolder, tokenCheck, timeoutReason, mainActivity.visualStateWaitMs, restoreAction, retryAction);
    return Unit.INSTANCE;
  }

}
