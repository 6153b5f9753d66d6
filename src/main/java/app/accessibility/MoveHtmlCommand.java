/*
 * Argument type named by the next and previous HTML element actions.
 */
package app.accessibility;

import app.common.AccessibilityCommandArguments;

public abstract class MoveHtmlCommand extends AccessibilityCommandArguments {
}
