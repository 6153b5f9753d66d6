package app.webview2;

import im.miyu.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Deferred action for a route holder. Kind 0 starts a document identity wait; any other kind
 * resumes the page if the holder still matches.
 */
public final class NativeWebViewAction implements Function0 {
    public final MainActivity activity;
    public final long activityToken;
    public final String expectedKey;
    public final NativeWebViewHolder holder;
    public final boolean interactive;
    public final int kind;
    public final long timeoutMs;
    public final Long tokenBoxed;
    public final String urlKey;

    public NativeWebViewAction(MainActivity activity, NativeWebViewHolder holder, long token, Long tokenBoxed, String expectedKey, String urlKey, long timeoutMs, boolean interactive, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.holder = holder;
        this.activityToken = token;
        this.tokenBoxed = tokenBoxed;
        this.expectedKey = expectedKey;
        this.urlKey = urlKey;
        this.timeoutMs = timeoutMs;
        this.interactive = interactive;
    }

    @Override // Function0
    public final Object invoke() {
        switch (kind) {
            case 0: {
                Long identity = this.tokenBoxed;
                // Without a boxed token nothing is waited on and the action just completes.
                if (identity != null) {
                    long idLong = identity;
                    String expected = this.expectedKey;
                    Intrinsics.checkNotNull(expected);
                    String urlKey = this.urlKey;
                    Intrinsics.checkNotNull(urlKey);
                    long timeoutMs = this.timeoutMs;
                    // timeoutMs is used as the ready nonce, and only when interactive is set;
                    // otherwise null is passed.
                    Long readyNonce = timeoutMs;
                    if (!this.interactive) {
                        readyNonce = null;
                    }
                    MainActivity activity = this.activity;
                    long activityToken = this.activityToken;
                    NativeWebViewHolder session = this.holder;
                    NativeWebViewCheckTask checkTask = new NativeWebViewCheckTask(activity, session, activityToken, identity, urlKey, 1);
                    ActivityTask activityTask = new ActivityTask(activity, 5);
                    LoadCommitAction commitAction = new LoadCommitAction(activity, session, expected, urlKey, timeoutMs, this.interactive);
                    activity.waitForDocumentIdentity(session, activityToken, idLong, expected, urlKey, readyNonce, checkTask, activityTask, commitAction);
                }
                return Unit.INSTANCE;
            }
            default: {
                MainActivity activity2 = this.activity;
                NativeWebViewHolder holder = this.holder;
                // Every guard must still hold: the same controller, page token, navigation
                // generation and URL. Any change since scheduling makes this a no-op.
                if (activity2.webController == holder && activity2.activePageToken == this.activityToken) {
                    long id = holder.generation;
                    Long identity = this.tokenBoxed;
                    if (identity != null && id == identity.longValue()) {
                        String expected = this.expectedKey;
                        if (Intrinsics.areEqual(holder.currentUrl(), expected)) {
                            String urlKey = this.urlKey;
                            Intrinsics.checkNotNull(urlKey);
                            Intrinsics.checkNotNull(expected);
                            Long readyNonce = this.timeoutMs;
                            // Resumes only once the document reports ready for this key.
                            if (holder.isDocumentReady(urlKey, expected, this.interactive ? readyNonce : null)) {
                                activity2.resumeWebPage(holder);
                            }
                        }
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
