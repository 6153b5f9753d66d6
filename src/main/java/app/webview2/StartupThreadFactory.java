/*
 * Creates daemon threads named AppWebViewStartup, so they do not keep the JVM alive.
 */
package app.webview2;

import java.util.concurrent.ThreadFactory;

public final class StartupThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "AppWebViewStartup");
        thread.setDaemon(true);
        return thread;
    }
}
