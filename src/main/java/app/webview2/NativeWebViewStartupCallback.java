/*
 * Kotlin callback, run after kernel initialisation, that continues the startup chain for an
 * activity it holds weakly. It proceeds only when the activity still exists, its load token equals
 * the stored one, a startup chain is pending and the page is visible. A matching token under other
 * conditions only clears the pending flag. It queues a startup load callback on a shared queue and
 * runs it straight away if the queue is already flushed; otherwise the first caller starts web
 * view startup and schedules a delayed runnable.
 */
package app.webview2;

import android.app.Application;
import android.os.Looper;
import android.util.Log;

import im.miyu.app.MainActivity;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

import androidx.webkit.WebViewStartUpConfig;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class NativeWebViewStartupCallback implements Function1 {
    public final WeakReference activityRef;
    public final Application application;
    public final long resumeId;

    public NativeWebViewStartupCallback(WeakReference activityRef, long resumeId, Application application) {
        this.activityRef = activityRef;
        this.resumeId = resumeId;
        this.application = application;
    }

    @Override
    public final Object invoke(Object input) {
        KernelInitResult result = (KernelInitResult) input;
        Intrinsics.checkNotNullParameter(result, "it");
        // A collected activity ends the callback without doing anything.
        MainActivity activity = (MainActivity) this.activityRef.get();
        if (activity != null) {
            long token = this.resumeId;
            if (token == activity.loadToken && activity.startupChainPending && activity.isPageVisible()) {
                Application application = this.application;
                Intrinsics.checkNotNull(application);
                StartupLoadCallback callback = new StartupLoadCallback(this.activityRef, token);
                boolean runNow;
                boolean startUp;
                // The flags are read and set under the queue lock, so only the first caller before
                // the flush starts startup; later callers only add their callback.
                synchronized (CallbackQueue.lock) {
                    if (CallbackQueue.flushed) {
                        runNow = true;
                        startUp = false;
                    } else {
                        CallbackQueue.callbacks.add(callback);
                        runNow = false;
                        if (CallbackQueue.pending) {
                            startUp = false;
                        } else {
                            CallbackQueue.pending = true;
                            startUp = true;
                        }
                    }
                }
                if (runNow) {
                    // On the main thread the callback runs inline; from any other thread it is
                    // posted to the queue handler.
                    if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                        callback.invoke();
                    } else {
                        CallbackQueue.handler.post(new RunnableAction(callback, 0));
                    }
                } else if (startUp) {
                    // A kind-2 startup runnable is scheduled 2000 ms later, before the startup
                    // request is handed to the executor.
                    CallbackQueue.handler.postDelayed(new NativeStartupRunnable(2), 2000L);
                    try {
                        ExecutorService executorService = CallbackQueue.executor;
                        WebViewStartUpConfig startUpConfig = new WebViewStartUpConfig.Builder(executorService).build();
                        startup.WebViewStartupOutcomeReceiver startupCallback = new startup.WebViewStartupOutcomeReceiver(5);
                        executorService.execute(new NativeWebViewTask(startUpConfig, startupCallback, application, 4));
                    } catch (Throwable thrown) {
                        Log.w("NativeWebViewStartup", "WebView startup API unavailable, continuing with normal preload", thrown);
                        CallbackQueue.flushCallbacks();
                    }
                }
            } else if (token == activity.loadToken) {
                activity.startupChainPending = false;
            }
        }
        return Unit.INSTANCE;
    }
}
