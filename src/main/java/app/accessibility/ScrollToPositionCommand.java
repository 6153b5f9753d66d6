/*
 * Argument type named by the scroll-to-position accessibility action.
 */
package app.accessibility;

import app.common.AccessibilityCommandArguments;

public abstract class ScrollToPositionCommand extends AccessibilityCommandArguments {
}
