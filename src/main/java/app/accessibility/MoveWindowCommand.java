/*
 * Argument type named by the move-window accessibility action.
 */
package app.accessibility;

import app.common.AccessibilityCommandArguments;

public abstract class MoveWindowCommand extends AccessibilityCommandArguments {
}
