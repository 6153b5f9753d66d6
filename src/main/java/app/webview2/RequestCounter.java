/*
 * Holds one process-wide AtomicLong counter that starts at zero.
 */
package app.webview2;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 全局共享的递增计数器。
 */
public abstract class RequestCounter {

    public final static AtomicLong navigationCounter = new AtomicLong(0L);

}
