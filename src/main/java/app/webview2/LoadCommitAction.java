/*
 * Acts on a document-ready report for a tab: the activity's acceptDocumentReady decides whether
 * the report counts, and the page is resumed only when it is accepted.
 */
package app.webview2;

import im.miyu.app.MainActivity;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LoadCommitAction implements Function0 {
    public final MainActivity activity;
    public final NativeWebViewHolder tab;
    public final String documentId;
    public final String href;
    public final boolean useNonce;
    public final long readyNonce;

    public LoadCommitAction(MainActivity activity, NativeWebViewHolder tab, String documentId, String href, long readyNonce, boolean useNonce) {
        this.activity = activity;
        this.tab = tab;
        this.documentId = documentId;
        this.href = href;
        this.readyNonce = readyNonce;
        this.useNonce = useNonce;
    }

    @Override
    public Object invoke() {
        MainActivity activity = this.activity;
        NativeWebViewHolder tab = this.tab;
        // Both values are required, so a null documentId or href throws NullPointerException
        // before the activity is asked.
        String documentId = Objects.requireNonNull(this.documentId);
        String href = Objects.requireNonNull(this.href);
        // When useNonce is false, null is passed instead of the ready nonce.
        Long nonce = useNonce ? readyNonce : null;

        // The boxed readyNonce is passed only when useNonce is set, so a nonce of 0 still reaches
        // the activity as a value rather than as absent.
        boolean accepted = activity.acceptDocumentReady(tab, documentId, href, nonce);
        if (accepted) activity.resumeWebPage(tab);
        return Unit.INSTANCE;
    }
}
