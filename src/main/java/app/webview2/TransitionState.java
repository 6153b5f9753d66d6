/*
 * Names four transition states, declared in the order CLOSED, OPENING, OPEN, CLOSING.
 */
package app.webview2;

public enum TransitionState {
    CLOSED,
    OPENING,
    OPEN,
    CLOSING
}
