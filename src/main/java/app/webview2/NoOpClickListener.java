package app.webview2;

import android.view.View;

/**
 * Holds no state, so one instance can serve any number of views.
 */
public final class NoOpClickListener implements View.OnClickListener {
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The click has no effect.
    }
}
