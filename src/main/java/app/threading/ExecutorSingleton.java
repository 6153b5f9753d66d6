package app.threading;

import app.support.ExecutorBase;

import java.util.concurrent.Executors;

public final class ExecutorSingleton extends ExecutorBase {

    /**
     * Volatile, so a write from one thread is seen by other threads reading instance.
     */
    public static volatile ExecutorSingleton instance;

    public final Object lock;

    // Version 1 holds a plain lock; any other version delegates to a new version-1 instance.
    public ExecutorSingleton(int version) {
        super();
        if (version == 1) {
            lock = new Object();
            Executors.newFixedThreadPool(4, new IoThreadFactory());
        } else {
            lock = new ExecutorSingleton(1);
        }
    }
}
