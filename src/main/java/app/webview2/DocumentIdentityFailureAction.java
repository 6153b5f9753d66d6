package app.webview2;

import im.miyu.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Deferred callback that asks the activity to verify a recovery after document identity failed.
 */
public final class DocumentIdentityFailureAction implements Function0 {
    public final MainActivity activity;
    public final String documentKey;
    public final int index;
    public final boolean flagOne;
    public final boolean flagTwo;
    public final boolean flagThree;
    public final long timeoutMs;
    public final long token;
    public final String url;

    public DocumentIdentityFailureAction(MainActivity activity, long token, String path, String url, boolean recover, int index, boolean flagTwo, boolean flagThree, long timeoutMs) {
        this.activity = activity;
        this.token = token;
        this.documentKey = path;
        this.url = url;
        this.flagOne = recover;
        this.index = index;
        this.flagTwo = flagTwo;
        this.flagThree = flagThree;
        this.timeoutMs = timeoutMs;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // The reason embeds documentKey. For example, key "home" gives
        // "document_identity_failed_after_recovery:home".
        this.activity.verifyRecoveryResult(this.index, this.token, this.timeoutMs, "document_identity_failed_after_recovery:" + this.documentKey, this.documentKey, this.url, this.flagOne, this.flagTwo, this.flagThree);
        return Unit.INSTANCE;
    }
}
