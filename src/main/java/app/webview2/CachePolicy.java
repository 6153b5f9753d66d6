/*
 * Enum with two cache choices, NoStore and Immutable.
 */
package app.webview2;

public enum CachePolicy {
    NoStore,
    Immutable
}
