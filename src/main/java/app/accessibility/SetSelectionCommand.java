/*
 * Argument type named by the set-selection accessibility action.
 */
package app.accessibility;

import app.common.AccessibilityCommandArguments;

public abstract class SetSelectionCommand extends AccessibilityCommandArguments {
}
