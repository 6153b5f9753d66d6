/*
 * Wraps one ExecutorService in a final field so it can be passed around as a single value.
 */
package app.core;

import java.util.concurrent.ExecutorService;

public final class ExecutorHolder {
    public final ExecutorService executor;

    public ExecutorHolder(ExecutorService executor) {
        this.executor = executor;
    }
}
