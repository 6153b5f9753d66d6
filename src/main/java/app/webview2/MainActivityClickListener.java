package app.webview2;

import android.view.View;

import im.miyu.app.MainActivity;

/**
 * Holds no state, so one instance can serve any number of views.
 */
public final class MainActivityClickListener implements View.OnClickListener {
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Only reads a MainActivity constant; the click has no other effect.
        int mode = MainActivity.DEFAULT_MODE;
    }
}
