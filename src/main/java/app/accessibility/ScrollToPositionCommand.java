package app.accessibility;

import app.common.SessionHelper;

/**
 * Command class paired with ACTION_SCROLL_TO_POSITION.
 */
public abstract class ScrollToPositionCommand extends SessionHelper {
}
