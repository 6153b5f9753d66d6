package app.common;

import android.widget.AutoCompleteTextView;

import androidx.core.view.accessibility.AccessibilityViewCommand;

/**
 * Base of the argument classes that accessibility actions taking arguments name (the bundle is
 * set by the library before a command runs), plus a dropdown check.
 */
public abstract class AccessibilityCommandArguments extends AccessibilityViewCommand.CommandArguments {
    public AccessibilityCommandArguments() {
    }

    /**
     * Whether the dropdown's suggestion popup is on screen.
     */
    public static boolean isPopupShowing(AutoCompleteTextView dropdown) {
        return dropdown.isPopupShowing();
    }
}
