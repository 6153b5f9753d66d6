/*
 * Defers one of two int-carrying calls as a Runnable: kind 0 reports a font retrieval failure with
 * the value, and any other kind sets a side sheet's state to it. The target's type must match the
 * kind, or the cast throws.
 */
package app.webview;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class SideSheetTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int value;

    public SideSheetTask(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                FontCallback fontCallback = (FontCallback) this.target;
                fontCallback.onFontRetrievalFailed(this.value);
                return;
            default:
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) this.target;
                // Without a sheet view yet, setState only records the state for the first layout.
                sideSheetBehavior.setState(this.value);
                return;
        }
    }
}
