/*
 * Ends a recovery attempt whose JS probe result has not arrived, using the handled flag it shares
 * with RecoveryProbeCallback so that only the first of the two to claim a current page produces an
 * outcome. When it claims the attempt, it either lets a URL transfer take over or verifies the
 * result with a reason chosen from the holder's current URL.
 */
package app.webview2;

import im.miyu.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

/**
 * Timeout fallback if the JS probe callback never fires.
 */
public final class RecoveryTimeoutTask implements Runnable {
  public final Ref.BooleanRef handled;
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

  public RecoveryTimeoutTask(Ref.BooleanRef handled, MainActivity activity, long recoveryId, NativeWebViewHolder holder, long pageToken, String reason, String pageUrl, boolean forceReload, int attempt, boolean clearState, boolean notifyUser, long recoveryStartedAt) {
    this.handled = handled;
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
  public final void run() {
    Ref.BooleanRef handled = this.handled;
    // Either guard returns without touching handled.
    if (handled.element || !this.activity.isCurrentPageToken(this.recoveryId, this.holder, this.pageToken)) {
      return;
    }
    if (this.activity.checkPostRecoveryUrlTransfer(this.recoveryId, this.holder, this.pageToken, this.reason, this.pageUrl, this.forceReload, this.attempt, this.clearState, this.notifyUser, this.recoveryStartedAt)) {
      handled.element = true;
      return;
    }
    // Claimed before verification; the probe callback, if it arrives later, sees handled and drops
    // its result.
    handled.element = true;
    String url = this.holder.currentUrl();
    // hasPage is false for a null, blank or about:blank URL, which then gets the blank_url reason
    // instead of js_probe_timeout.
    boolean hasPage = (url == null || StringsKt.isBlank(url) || Intrinsics.areEqual(this.holder.currentUrl(), "about:blank")) ? false : true;
    this.activity.verifyRecoveryResult(this.attempt, this.recoveryId, this.recoveryStartedAt, ReasonFormatter.concat(hasPage ? "js_probe_timeout_after_recovery:" : "blank_url_after_recovery:", this.reason), this.reason, this.pageUrl, this.forceReload, this.clearState, this.notifyUser);
  }
}
