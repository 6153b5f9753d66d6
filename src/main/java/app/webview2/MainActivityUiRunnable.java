/*
 * Runs one of three UI actions on a MainActivity, picked by kind: scroll the error view back to
 * its top, rebuild the options menu, or forward a back press to the activity's back dispatcher.
 * The back-press path swallows two specific framework failures by exact message and rethrows
 * anything else.
 */
package app.webview2;

import android.widget.ScrollView;

import im.miyu.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class MainActivityUiRunnable implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public MainActivityUiRunnable(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ScrollView scrollView = this.activity.errorScrollView;
                if (scrollView != null) {
                    scrollView.scrollTo(0, 0);
                    return;
                } else {
                    // Throws when errorScrollView was never assigned; the following throw null
                    // cannot run and only ends the branch for the compiler.
                    Intrinsics.throwUninitializedPropertyAccessException("errorScrollView");
                    throw null;
                }
            case 1:
                // Any kind other than 0 or 1 falls to the back-press branch.
                this.activity.invalidateOptionsMenu();
                return;
            default:
                try {
                    this.activity.getOnBackPressedDispatcher().onBackPressed();
                    return;
                } catch (IllegalStateException e) {
                    // A back press arriving after state has been saved is dropped silently; any
                    // other IllegalStateException still propagates.
                    if (Intrinsics.areEqual(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        return;
                    }
                    throw e;
                } catch (NullPointerException e) {
                    // Only the NPE with exactly this message, from a fragment host whose callback
                    // is missing, is ignored; any other NPE is rethrown.
                    if (Intrinsics.areEqual(e.getMessage(), "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        return;
                    }
                    throw e;
                }
        }
    }
}
