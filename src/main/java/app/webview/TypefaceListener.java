package app.webview;

import androidx.core.content.res.ResourcesCompat;

/**
 * A font retrieval callback whose failure hook is onFontRequestFailed.
 */
public abstract class TypefaceListener extends ResourcesCompat.FontCallback {
    /**
     * Called with the failure reason (a FontsContractCompat.FontRequestCallback code).
     */
    public abstract void onFontRequestFailed(int reason);

    @Override
    public final void onFontRetrievalFailed(int reason) {
        onFontRequestFailed(reason);
    }
}
