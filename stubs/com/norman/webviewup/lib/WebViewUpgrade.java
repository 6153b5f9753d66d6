/*
 * Stand-in for the outside library com.norman.webviewup.lib (no package registry serves it).
 * It cannot swap a device's WebView renderer: the WebView the app gets stays the system one.
 * What it does for real: upgrade(source) checks the source off the main thread (the APK file
 * exists, is readable and parses as a package archive, or the package is installed), then
 * reports to the registered callbacks on the main thread: progress 0 at the start, progress 1
 * and completion with that source's package and version when the source is good, or an error
 * when it is bad. After a completion the package and version are reported by
 * getUpgradeWebViewPackageName() / getUpgradeWebViewVersion().
 */
package com.norman.webviewup.lib;

import android.os.Handler;
import android.os.Looper;

import com.norman.webviewup.lib.source.UpgradeSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WebViewUpgrade {
    private static final List<UpgradeCallback> CALLBACKS = new CopyOnWriteArrayList<>();
    private static Handler mainHandler;
    private static boolean processing;
    private static boolean completed;
    private static String upgradePackageName;
    private static String upgradeVersion;

    private WebViewUpgrade() {
    }

    public static void addUpgradeCallback(UpgradeCallback callback) {
        if (callback != null && !CALLBACKS.contains(callback)) {
            CALLBACKS.add(callback);
        }
    }

    public static void removeUpgradeCallback(UpgradeCallback callback) {
        CALLBACKS.remove(callback);
    }

    public static synchronized String getUpgradeWebViewPackageName() {
        return completed ? upgradePackageName : null;
    }

    public static synchronized String getUpgradeWebViewVersion() {
        return completed ? upgradeVersion : null;
    }

    /**
     * Starts one upgrade attempt. Throws IllegalStateException while another attempt is running;
     * every other outcome arrives through the callbacks on the main thread.
     */
    public static void upgrade(UpgradeSource source) {
        if (source == null) {
            throw new NullPointerException("source");
        }
        synchronized (WebViewUpgrade.class) {
            if (processing) {
                throw new IllegalStateException("A WebView upgrade is already in progress");
            }
            processing = true;
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (UpgradeCallback callback : CALLBACKS) {
                    callback.onUpgradeProcess(0f);
                }
            }
        });
        source.prepare(new UpgradeSource.OnPrepareCallback() {
            @Override
            public void onPrepareSuccess(UpgradeSource prepared) {
                synchronized (WebViewUpgrade.class) {
                    processing = false;
                    completed = true;
                    upgradePackageName = prepared.getPackageName();
                    upgradeVersion = prepared.getVersionName();
                }
                for (UpgradeCallback callback : CALLBACKS) {
                    callback.onUpgradeProcess(1f);
                }
                for (UpgradeCallback callback : CALLBACKS) {
                    callback.onUpgradeComplete();
                }
            }

            @Override
            public void onPrepareError(UpgradeSource prepared, Throwable error) {
                synchronized (WebViewUpgrade.class) {
                    processing = false;
                }
                for (UpgradeCallback callback : CALLBACKS) {
                    notifyUpgradeError(callback, error);
                }
            }
        });
    }

    /** Hands an upgrade error to one callback. */
    public static void notifyUpgradeError(UpgradeCallback callback, Throwable error) {
        callback.onUpgradeError(error);
    }

    static void post(Runnable action) {
        Handler handler;
        synchronized (WebViewUpgrade.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            handler = mainHandler;
        }
        handler.post(action);
    }
}
