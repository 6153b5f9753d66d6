/*
 * Argument type named by the set-progress accessibility action.
 */
package app.accessibility;

import app.common.AccessibilityCommandArguments;

public abstract class SetProgressCommand extends AccessibilityCommandArguments {
}
