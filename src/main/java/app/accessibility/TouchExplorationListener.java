package app.accessibility;

import app.common.SessionHelper;
import app.dropdown.Holder;
import app.dropdown.ScreenHolder;

import android.view.accessibility.AccessibilityManager;
import android.widget.AutoCompleteTextView;

import java.lang.reflect.Field;

/**
 * Equality follows the holder, so a new listener for the same holder matches one registered
 * earlier.
 */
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

    public final void onTouchExplorationStateChanged(boolean z) {
        Holder holder = host;
        ScreenHolder holder2 = (ScreenHolder) holder.screen;
        AutoCompleteTextView autoCompleteTextView = holder2.dropdown;
        // Nothing changes while the popup is showing or when there is no dropdown.
        if (autoCompleteTextView == null || SessionHelper.isPopupShowing(autoCompleteTextView)) {
            return;
        }
        // 2 = IMPORTANT_FOR_ACCESSIBILITY_NO, 1 = IMPORTANT_FOR_ACCESSIBILITY_YES
        int i = z ? 2 : 1;
        // With touch exploration on, the root is hidden from accessibility services. With it off,
        // the root is exposed again.
        holder2.root.setImportantForAccessibility(i);
    }
}
