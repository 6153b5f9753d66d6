/*
 * Deferred callback that, when run, hands a stored recovery attempt's details to the activity's
 * verifyRecoveryResult as a document-identity failure after recovery, and returns Kotlin's Unit so
 * it can act as a no-argument Kotlin function.
 */
package app.webview2;

import im.miyu.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DocumentIdentityFailureAction implements Function0 {
    public final MainActivity activity;
    public final String reason;
    public final int attempt;
    public final boolean forceReload;
    public final boolean clearState;
    public final boolean notifyUser;
    public final long recoveryStartedAt;
    public final long pageToken;
    public final String pageUrl;

    /**
     * The parameter order differs from both the field order and the order verifyRecoveryResult
     * takes the values in, so callers must match it by position: pageToken comes second and
     * attempt sixth.
     */
    public DocumentIdentityFailureAction(MainActivity activity, long pageToken, String reason, String pageUrl, boolean forceReload, int attempt, boolean clearState, boolean notifyUser, long recoveryStartedAt) {
        this.activity = activity;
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
        // The detail embeds the reason. For example, reason "home" gives
        // "document_identity_failed_after_recovery:home".
        this.activity.verifyRecoveryResult(this.attempt, this.pageToken, this.recoveryStartedAt, "document_identity_failed_after_recovery:" + this.reason, this.reason, this.pageUrl, this.forceReload, this.clearState, this.notifyUser);
        return Unit.INSTANCE;
    }
}
