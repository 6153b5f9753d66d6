/*
 * Responds to touch-exploration changes by switching whether the screen's root view is important
 * for accessibility, but only while the holder's dropdown exists and its popup is not showing.
 * Equality and hashing go through the held Holder, so two listeners built for the same holder
 * compare equal.
 */
package app.accessibility;

import app.common.AccessibilityCommandArguments;
import app.dropdown.Holder;
import app.dropdown.ScreenHolder;

import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.AutoCompleteTextView;

public final class TouchExplorationListener implements AccessibilityManager.TouchExplorationStateChangeListener {
    public final Holder host;

    public TouchExplorationListener(Holder holder) {
        this.host = holder;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof TouchExplorationListener ? this.host.equals(((TouchExplorationListener) obj).host) : false;
    }

    public int hashCode() {
        return this.host.hashCode();
    }

    public final void onTouchExplorationStateChanged(boolean enabled) {
        ScreenHolder screen = (ScreenHolder) host.screen;
        AutoCompleteTextView autoCompleteTextView = screen.dropdown;
        // With no dropdown, or with its popup already showing, the root view's importance is left
        // as it is.
        if (autoCompleteTextView == null || AccessibilityCommandArguments.isPopupShowing(autoCompleteTextView)) {
            return;
        }
        // 2 = IMPORTANT_FOR_ACCESSIBILITY_NO, 1 = IMPORTANT_FOR_ACCESSIBILITY_YES
        int importance = enabled ? View.IMPORTANT_FOR_ACCESSIBILITY_NO : View.IMPORTANT_FOR_ACCESSIBILITY_YES;
        // Touch exploration turning on hides the root from accessibility services; turning off
        // exposes it again.
        screen.root.setImportantForAccessibility(importance);
    }
}
