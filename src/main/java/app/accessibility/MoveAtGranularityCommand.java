/*
 * Argument type named by the two granularity-movement actions.
 */
package app.accessibility;

import app.common.AccessibilityCommandArguments;

public abstract class MoveAtGranularityCommand extends AccessibilityCommandArguments {
}
