package app.support;

/**
 * One pending adapter change, recycled through a SimplePool once applied.
 */
public final class AdapterUpdate {
}
