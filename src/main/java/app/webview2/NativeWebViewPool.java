/*
 * Hands out and tears down the app's web view holders and passes memory pressure on to them.
 * Acquiring reuses the pooled holder if it is still healthy and otherwise builds a new one on the
 * application, then rebinds its host to the requesting activity, resumes the web view and records
 * it as active. Release and detached destruction clear whichever slot still points at the holder
 * before destroying it. Trimming discards the pooled holder and sends a pressure label to the
 * active one. Detached destruction and trimming repost themselves to the main looper when called
 * from another thread.
 */
package app.webview2;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import im.miyu.app.MainActivity;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Process-wide holder state: at most one pooled NativeWebViewHolder and a weak reference to the active
 * one. Every field change shown here happens under lock.
 */
public abstract class NativeWebViewPool {
    public static NativeWebViewHolder pooledHolder;
    public static WeakReference activeHolderRef;
    public static final Object lock = new Object();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static NativeWebViewHolder acquireHolder(MainActivity activity, MainActivity callbacks, String initialUrl) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(callbacks, "callbacks");
        NativeWebViewHolder holder;
        synchronized (NativeWebViewPool.lock) {
            Application application = activity.getApplication();
            Intrinsics.checkNotNull(application);
            // The pooled slot is emptied whether or not the holder is reused, so a holder handed
            // out here is not left in the pool.
            holder = NativeWebViewPool.pooledHolder;
            reuse: {
                if (holder != null) {
                    NativeWebViewPool.pooledHolder = null;
                    if (holder.isHealthy(application)) {
                        break reuse;
                    }
                    // An unhealthy pooled holder is destroyed and replaced by a fresh one.
                    holder.destroy();
                }
                holder = new NativeWebViewHolder(application);
            }
            holder.routeReady = holder.isRouteReadyForUrl();
            WebViewHost host = holder.host;
            host.getClass();
            // The holder is built on the application; only the host's context wrapper and activity
            // field point at the requesting activity.
            host.contextWrapper.setBaseContext(activity);
            host.activity = callbacks;
            WebView webView = host.webView;
            webView.onResume();
            webView.resumeTimers();
            // Bootstrap is marked unfinished again, and if the web view's current URL yields an
            // app fragment, a pending timeout is scheduled for it.
            host.bootstrapFinished = false;
            String target = AppUrls.extractAppFragment(webView.getUrl());
            if (target != null) {
                host.schedulePendingTimeout(target);
            }
            // A null or blank initial URL falls back to the activity's default URL, and the second
            // argument tells ensureBootstrapUrl whether an explicit URL was given.
            if (initialUrl == null || StringsKt.isBlank(initialUrl)) {
                initialUrl = null;
            }
            holder.ensureBootstrapUrl(initialUrl == null ? AppUrls.defaultUrl(activity) : initialUrl, initialUrl != null);
            NativeWebViewPool.activeHolderRef = new WeakReference<>(holder);
        }
        return holder;
    }

    public static void releaseHolder(NativeWebViewHolder holder) {
        if (holder == null) {
            return;
        }
        synchronized (NativeWebViewPool.lock) {
            Reference ref = NativeWebViewPool.activeHolderRef;
            // The active reference is cleared only if it still points at this holder, so releasing
            // an older holder leaves a newer active one alone.
            if ((ref != null ? ref.get() : null) == holder) {
                NativeWebViewPool.activeHolderRef = null;
            }
            if (NativeWebViewPool.pooledHolder == holder) {
                NativeWebViewPool.pooledHolder = null;
            }
            holder.destroy();
        }
    }

    public static void destroyDetachedHolder(NativeWebViewHolder holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        // Off the main thread the same cleanup is posted to the main looper, and this call returns
        // at once.
        if (!Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            NativeWebViewPool.mainHandler.post(new RunnableAction(new HolderCleanupAction(holder, 1), 0));
            return;
        }
        boolean removedFromPool;
        synchronized (NativeWebViewPool.lock) {
            Reference ref = NativeWebViewPool.activeHolderRef;
            if ((ref != null ? ref.get() : null) == holder) {
                NativeWebViewPool.activeHolderRef = null;
            }
            if (NativeWebViewPool.pooledHolder == holder) {
                NativeWebViewPool.pooledHolder = null;
                removedFromPool = true;
            } else {
                removedFromPool = false;
            }
        }
        // The holder is destroyed outside the lock, whereas releaseHolder destroys it while
        // holding the lock.
        Log.w("NativeWebView", "Destroying detached holder after renderer exit, removedFromPool=" + removedFromPool);
        holder.destroy();
    }

    public static void onTrimMemory(int level) {
        // For example, TRIM_MEMORY_RUNNING_MODERATE (5) returns here, while UI_HIDDEN (20) and
        // higher go on.
        if (level < ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            return;
        }
        if (!Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            NativeWebViewPool.mainHandler.post(new TrimMemoryRunnable(level));
            return;
        }
        NativeWebViewPool.dispatchTrimMemory(level);
    }

    public static void dispatchTrimMemory(int level) {
        NativeWebViewHolder pooled;
        NativeWebViewHolder activeHolder;
        synchronized (NativeWebViewPool.lock) {
            pooled = NativeWebViewPool.pooledHolder;
            NativeWebViewPool.pooledHolder = null;
            Reference ref = NativeWebViewPool.activeHolderRef;
            if (ref != null) {
                activeHolder = (NativeWebViewHolder) ref.get();
            } else {
                activeHolder = null;
            }
            if (activeHolder == null) {
                NativeWebViewPool.activeHolderRef = null;
            }
        }
        if (pooled != null) {
            Log.i("NativeWebView", "Destroying detached pooled WebView for trimMemory level=" + level);
            pooled.destroy();
        }
        if (activeHolder != null) {
            try {
                String pressure;
                // Branches are tested in threshold order: UI_HIDDEN (20) is background, COMPLETE
                // (80) critical, BACKGROUND (40) up to 79 high, RUNNING_CRITICAL (15) critical,
                // and RUNNING_LOW (10) high; for example, level 60 is below 80 but at least 40, so
                // it is labelled high.
                if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                    pressure = "background";
                } else if (level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
                    pressure = "critical";
                } else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
                    pressure = "high";
                } else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
                    pressure = "critical";
                } else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
                    pressure = "high";
                } else {
                    pressure = "moderate";
                }
                activeHolder.dispatchMemoryPressure(level, pressure);
            } catch (Exception e) {
                Log.w("NativeWebView", "Failed to dispatch active WebView memory pressure", e);
            }
        }
    }
}
