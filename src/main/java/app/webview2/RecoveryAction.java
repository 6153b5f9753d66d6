/*
 * Recovery step offered with a kernel update result: none, prepare, restore or restart.
 */
package app.webview2;

public enum RecoveryAction {
    NONE,
    PREPARE,
    RESTORE,
    RESTART
}
