package app.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.RequiresApi;

/**
 * Holds the references to API 34 accessibility constants, so that older releases never load them.
 */
@RequiresApi(34)
public final class Api34Helper {
    private Api34Helper() {
    }

    public static AccessibilityNodeInfo.AccessibilityAction getScrollInDirection() {
        return AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_IN_DIRECTION;
    }
}
