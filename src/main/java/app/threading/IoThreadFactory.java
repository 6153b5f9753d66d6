/*
 * Creates plain threads and names each from a counter kept per factory instance, so two factories
 * both start at app_disk_io_0.
 */
package app.threading;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names disk I/O threads "app_disk_io_0", "app_disk_io_1", ...
 */
public final class IoThreadFactory implements ThreadFactory {
    private final AtomicInteger threadId = new AtomicInteger(0);

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        // getAndIncrement is atomic, so concurrent calls never get the same number.
        thread.setName("app_disk_io_" + this.threadId.getAndIncrement());
        return thread;
    }
}
