/*
 * Main-looper task that runs the pool's trim-memory dispatch for the stored level.
 */
package app.webview2;

public final class TrimMemoryRunnable implements Runnable {
    public final int level;

    public TrimMemoryRunnable(int level) {
        this.level = level;
    }

    @Override
    public final void run() {
        NativeWebViewPool.dispatchTrimMemory(this.level);
    }
}
