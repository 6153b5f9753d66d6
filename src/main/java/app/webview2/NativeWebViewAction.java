/*
 * Deferred action with two behaviours chosen by kind. Kind 0 starts a wait for document identity
 * through the activity, passing a check task, a command and a commit action built from the stored
 * keys and nonce. Any other kind resumes the web page, but only if the holder, page token,
 * generation and current URL still match and the document reports ready.
 */
package app.webview2;

import im.miyu.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class NativeWebViewAction implements Function0 {
    public final MainActivity activity;
    public final long pageToken;
    public final String expectedKey;
    public final NativeWebViewHolder holder;
    public final boolean visual;
    public final int kind;
    public final long nonce;
    public final Long generation;
    public final String urlKey;

    public NativeWebViewAction(MainActivity activity, NativeWebViewHolder holder, long pageToken, Long generation, String expectedKey, String urlKey, long nonce, boolean visual, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.holder = holder;
        this.pageToken = pageToken;
        this.generation = generation;
        this.expectedKey = expectedKey;
        this.urlKey = urlKey;
        this.nonce = nonce;
        this.visual = visual;
    }

    @Override
    public final Object invoke() {
        // Only 0 is a distinct case; every other kind value takes the resume path.
        switch (kind) {
            case 0: {
                Long generation = this.generation;
                // Without a generation nothing is waited on and the action just completes.
                if (generation != null) {
                    long generationValue = generation;
                    String expected = this.expectedKey;
                    Intrinsics.checkNotNull(expected);
                    String urlKey = this.urlKey;
                    Intrinsics.checkNotNull(urlKey);
                    long nonce = this.nonce;
                    // nonce is used as the ready nonce, and only when visual is set;
                    // otherwise null is passed.
                    Long readyNonce = nonce;
                    if (!this.visual) {
                        readyNonce = null;
                    }
                    MainActivity activity = this.activity;
                    long pageToken = this.pageToken;
                    NativeWebViewHolder holder = this.holder;
                    // The kind-1 check task compares the holder URL with urlKey. It also needs the
                    // activity resumed, focused, not finishing or destroyed, and its error overlay
                    // hidden.
                    NativeWebViewCheckTask checkTask = new NativeWebViewCheckTask(activity, holder, pageToken, generation, urlKey, 1);
                    MainActivityCommand command = new MainActivityCommand(activity, 5);
                    // The commit action still receives the raw nonce even when the ready nonce
                    // passed to the wait is null.
                    LoadCommitAction commitAction = new LoadCommitAction(activity, holder, expected, urlKey, nonce, this.visual);
                    activity.waitForDocumentIdentity(holder, pageToken, generationValue, expected, urlKey, readyNonce, checkTask, command, commitAction);
                }
                return Unit.INSTANCE;
            }
            default: {
                MainActivity activity = this.activity;
                NativeWebViewHolder holder = this.holder;
                // Each condition guards against a stale action: a replaced holder, a newer page
                // token, a holder generation that moved on, or a different URL leaves the page
                // untouched.
                if (activity.webViewHolder == holder && activity.activePageToken == this.pageToken) {
                    long holderGeneration = holder.generation;
                    Long generation = this.generation;
                    // A null generation never matches, so a resume action built without one does
                    // nothing.
                    if (generation != null && holderGeneration == generation.longValue()) {
                        String expected = this.expectedKey;
                        if (Intrinsics.areEqual(holder.currentUrl(), expected)) {
                            String urlKey = this.urlKey;
                            Intrinsics.checkNotNull(urlKey);
                            Intrinsics.checkNotNull(expected);
                            Long readyNonce = this.nonce;
                            // The ready nonce is passed only for visual actions, as in kind 0.
                            if (holder.isDocumentReady(urlKey, expected, this.visual ? readyNonce : null)) {
                                activity.resumeWebPage(holder);
                            }
                        }
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
