/*
 * Argument type named by the set-text accessibility action.
 */
package app.accessibility;

import app.common.AccessibilityCommandArguments;

public abstract class SetTextCommand extends AccessibilityCommandArguments {
}
