package app.accessibility;

import app.common.SessionHelper;

/**
 * Command class paired with ACTION_SET_PROGRESS.
 */
public abstract class SetProgressCommand extends SessionHelper {
}
