/*
 * Acts after the foreground visual state failed to arrive for a page that passed the JS probe. It
 * rechecks that the page is current, gives a URL transfer priority, verifies a blank URL, and
 * otherwise discards the WebView and either posts a reload as the next attempt or, at maxAttempts,
 * verifies with a visual-state timeout reason.
 */
package app.webview2;

import android.util.Log;

import im.miyu.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Schedules a reload after a visual-state timeout once JS health has otherwise passed.
 */
public final class VisualStateRetryAction implements Function0 {
  public final MainActivity activity;
  public final long recoveryId;
  public final NativeWebViewHolder holder;
  public final long pageToken;
  public final String reason;
  public final String pageUrl;
  public final boolean forceReload;
  public final int attempt;
  public final boolean clearState;
  public final boolean notifyUser;
  public final long recoveryStartedAt;

  public VisualStateRetryAction(MainActivity activity, long recoveryId, NativeWebViewHolder holder, long pageToken, String reason, String pageUrl, boolean forceReload, int attempt, boolean clearState, boolean notifyUser, long recoveryStartedAt) {
    this.activity = activity;
    this.recoveryId = recoveryId;
    this.holder = holder;
    this.pageToken = pageToken;
    this.reason = reason;
    this.pageUrl = pageUrl;
    this.forceReload = forceReload;
    this.attempt = attempt;
    this.clearState = clearState;
    this.notifyUser = notifyUser;
    this.recoveryStartedAt = recoveryStartedAt;
  }

  @Override
  public final Object invoke() {
    // There is no shared handled flag here; this currency check is its only guard against acting
    // for a replaced page.
    if (!this.activity.isCurrentPageToken(this.recoveryId, this.holder, this.pageToken)) {
      return Unit.INSTANCE;
    }
    // A detected URL transfer takes over, as in the other recovery callbacks.
    if (this.activity.checkPostRecoveryUrlTransfer(this.recoveryId, this.holder, this.pageToken, this.reason, this.pageUrl, this.forceReload, this.attempt, this.clearState, this.notifyUser, this.recoveryStartedAt)) {
      return Unit.INSTANCE;
    }
    if (!this.activity.isPageAtUrl(this.recoveryId, this.holder, this.pageToken, this.pageUrl)) {
      this.activity.verifyRecoveryResult(this.attempt, this.recoveryId, this.recoveryStartedAt, ReasonFormatter.concat("blank_url_after_recovery:", this.reason), this.reason, this.pageUrl, this.forceReload, this.clearState, this.notifyUser);
      return Unit.INSTANCE;
    }
    // Built before branching but only used when no attempts remain.
    String timeoutReason = ReasonFormatter.concat("visual_state_timeout_after_recovery:", this.reason);
	// maxAttempts is read from the activity when this runs, so the limit is the current one, not
	// the one at construction.
	int maxAttempts = this.activity.maxAttempts;
    Log.w("NativeWebView", "Post-recovery visual state timed out after JS probe passed, attempt=" + this.attempt + "/" + maxAttempts + " reason=" + this.reason);
    // The WebView is discarded on both branches, before the reload is posted or the timeout is
    // verified.
    this.activity.discardWebView(this.holder);
    // With maxAttempts 3, attempt 2 posts a reload as attempt 3 after recoveryRetryDelayMs, and
    // attempt 3 verifies the timeout. recoveryStartedAt is passed on unchanged, so time windows
    // keep counting from the first start.
    if (this.attempt < maxAttempts) {
      int nextAttempt = this.attempt + 1;
      // The trailing 768 is passed as given, matching the watchdog reload in
      // RecoveryProbeCallback.
      MainActivity.postReloadRequest(this.activity, this.reason, this.pageUrl, this.forceReload, nextAttempt, this.clearState, this.notifyUser, this.activity.recoveryRetryDelayMs, this.recoveryStartedAt, 768);
	} else {
      this.activity.verifyRecoveryResult(this.attempt, this.recoveryId, this.recoveryStartedAt, timeoutReason, this.reason, this.pageUrl, this.forceReload, this.clearState, this.notifyUser);
	} 
    return Unit.INSTANCE;
  }
}
