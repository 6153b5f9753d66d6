/*
 * Holds every parameter of one recovery attempt plus the health snapshot that passed the JS probe,
 * and when invoked routes to one of three outcomes: a URL-transfer takeover, verification of a
 * blank URL, or a wait for the document identity built from the snapshot.
 */
package app.webview2;

import im.miyu.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Runs once the post-recovery visual state arrived: checks the URL transfer and the page, then confirms the recovered page.
 */
public final class PostRecoveryPageCheck implements Function0 {
  public final MainActivity activity;
  /**
   * RecoveryProbeCallback passes its recoveryId in as pageToken and its own pageToken in as
   * navigationId, and the activity methods here receive them in that same order.
   */
  public final long pageToken;
  public final NativeWebViewHolder holder;
  public final long navigationId;
  public final String reason;
  public final String pageUrl;
  public final boolean forceReload;
  public final int attempt;
  public final boolean clearState;
  public final boolean notifyUser;
  public final long recoveryStartedAt;
  public final ForegroundHealthSnapshot snapshot;

  public PostRecoveryPageCheck(MainActivity activity, long pageToken, NativeWebViewHolder holder, long navigationId, String reason, String pageUrl, boolean forceReload, int attempt, boolean clearState, boolean notifyUser, long recoveryStartedAt, ForegroundHealthSnapshot snapshot) {
    this.activity = activity;
    this.pageToken = pageToken;
    this.holder = holder;
    this.navigationId = navigationId;
    this.reason = reason;
    this.pageUrl = pageUrl;
    this.forceReload = forceReload;
    this.attempt = attempt;
    this.clearState = clearState;
    this.notifyUser = notifyUser;
    this.recoveryStartedAt = recoveryStartedAt;
    this.snapshot = snapshot;
  }

  @Override
  public final Object invoke() {
    // A detected URL transfer takes over, and nothing else runs. If the holder no longer shows
    // pageUrl, the result is verified as a blank URL.
    if (!this.activity.checkPostRecoveryUrlTransfer(this.pageToken, this.holder, this.navigationId, this.reason, this.pageUrl, this.forceReload, this.attempt, this.clearState, this.notifyUser, this.recoveryStartedAt)) {
      if (!this.activity.isPageAtUrl(this.pageToken, this.holder, this.navigationId, this.pageUrl)) {
        // The bare reason is passed alongside the prefixed one, so the verification sees both.
        this.activity.verifyRecoveryResult(this.attempt, this.pageToken, this.recoveryStartedAt, ReasonFormatter.concat("blank_url_after_recovery:", this.reason), this.reason, this.pageUrl, this.forceReload, this.clearState, this.notifyUser);
      } else {
        // generation is read from the holder when invoke runs, not when this object was built.
        long generation = this.holder.generation;
        ForegroundHealthSnapshot snapshot = this.snapshot;
        // The snapshot's documentId and href identify the document to wait for.
        String pageLabel = snapshot.documentId;
        Long timingMs = snapshot.routeReadyNonce;
        // The timing is only passed on when the snapshot marks it as present.
        Long reportedTiming = !snapshot.routeReadinessSupported ? null : timingMs;
        LaunchCondition tokenAction = new LaunchCondition(this.activity, this.pageToken, this.holder, this.navigationId, snapshot, 1);
        // The failure action gets every recovery parameter except the holder, navigationId and the
        // snapshot.
        DocumentIdentityFailureAction failureAction = new DocumentIdentityFailureAction(this.activity, this.pageToken, this.reason, this.pageUrl, this.forceReload, this.attempt, this.clearState, this.notifyUser, this.recoveryStartedAt);
        DocumentReadyAction snapshotAction = new DocumentReadyAction(this.activity, this.holder, snapshot, 1);
        // Of the three actions built above, LaunchCondition and DocumentReadyAction get the holder
        // and the snapshot, while only the failure action carries reason, pageUrl, attempt and the
        // flags.
        this.activity.waitForDocumentIdentity(this.holder, this.navigationId, generation, pageLabel, snapshot.href, reportedTiming, tokenAction, failureAction, snapshotAction);
      }
    }
    return Unit.INSTANCE;
  }
}
