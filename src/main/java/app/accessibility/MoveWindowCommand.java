package app.accessibility;

import app.common.SessionHelper;

/**
 * Command class paired with ACTION_MOVE_WINDOW.
 */
public abstract class MoveWindowCommand extends SessionHelper {
}
