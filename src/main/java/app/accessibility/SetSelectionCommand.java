package app.accessibility;

import app.common.SessionHelper;

/**
 * Command class for legacy action id 131072.
 */
public abstract class SetSelectionCommand extends SessionHelper {
}
