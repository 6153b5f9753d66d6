/*
 * Stand-in for the outside library com.norman.webviewup.lib (no package registry serves it).
 * It cannot swap a device's WebView renderer. A source names the WebView package an upgrade
 * would load; prepare() checks it on a worker thread and reports the outcome, with the source's
 * package name and version, on the main thread.
 */
package com.norman.webviewup.lib.source;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

public abstract class UpgradeSource {
    /** Receives the outcome of prepare() on the main thread. */
    public interface OnPrepareCallback {
        void onPrepareSuccess(UpgradeSource source);

        void onPrepareError(UpgradeSource source, Throwable error);
    }

    protected final Context context;
    private volatile String packageName;
    private volatile String versionName;

    protected UpgradeSource(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    /** Checks the source and returns its package info; throws when the source is bad. */
    protected abstract PackageInfo loadPackageInfo() throws Exception;

    public void prepare(final OnPrepareCallback callback) {
        final UpgradeSource source = this;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Throwable error = null;
                try {
                    PackageInfo info = loadPackageInfo();
                    packageName = info.packageName;
                    versionName = info.versionName;
                } catch (Throwable t) {
                    error = t;
                }
                final Throwable outcome = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        deliverPrepareResult(source, callback, outcome);
                    }
                });
            }
        }, "WebViewUpgradeSource");
        worker.setDaemon(true);
        worker.start();
    }

    /** Hands the prepare outcome to the callback: success when error is null. */
    public static void deliverPrepareResult(UpgradeSource source, OnPrepareCallback callback, Throwable error) {
        if (error == null) {
            callback.onPrepareSuccess(source);
        } else {
            callback.onPrepareError(source, error);
        }
    }
}
