package app.webview2;

import im.miyu.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Failure side of the document-identity wait after a resume: while the page it was built for is
 * still current, the failed check is handed to the foreground health probe handling.
 */
public final class ResumeIdentityFailureAction implements Function0 {
    public final MainActivity activity;
    public final long token;
    public final NativeWebViewHolder holder;
    public final long pageToken;
    public final boolean showMessages;

    public ResumeIdentityFailureAction(MainActivity activity, long token, NativeWebViewHolder holder, long pageToken, boolean showMessages) {
        this.activity = activity;
        this.token = token;
        this.holder = holder;
        this.pageToken = pageToken;
        this.showMessages = showMessages;
    }

    @Override
    public final Object invoke() {
        if (this.activity.isCurrentPageToken(this.token, this.holder, this.pageToken)) {
            this.activity.handleForegroundHealthProbe(this.token, this.holder, this.pageToken, "document_identity_failed_after_resume", this.showMessages);
        }
        return Unit.INSTANCE;
    }
}
