package app.webview2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;

import com.norman.webviewup.lib.source.UpgradeSource;

import im.miyu.app.MainActivity;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

/**
 * One Runnable for several jobs, selected by kind. The meaning and types of first, second and
 * third depend on kind.
 */
public final class NativeWebViewTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public NativeWebViewTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                // JSONObject.quote turns both strings into escaped, double-quoted literals, so
                // quotes or backslashes in them cannot break the script.
                String expression = "window.__miyuNativeBridgeResolve(" + JSONObject.quote((String) this.second) + ", " + JSONObject.quote((String) this.third) + ");";
                ((ValueCallbackAdapter) ((bridge.BridgeSender) this.first).valueCallback).apply(expression);
                return;
            }
            case 1: {
                int mode = MainActivity.DEFAULT_MODE;
                BridgeRequestor bridgeRequestor = (BridgeRequestor) this.first;
                // The requestor decides whether the timeout still applies. On false nothing is
                // refreshed or reported.
                Boolean check = (Boolean) bridgeRequestor.a();
                if (check.booleanValue()) {
                    MainActivity mainActivity = (MainActivity) this.second;
                    mainActivity.refreshWebViewVisibility();
                    TimeoutFinishCallback finish = (TimeoutFinishCallback) this.third;
                    Boolean bool = Boolean.TRUE;
                    finish.onResult("initial_resume_frame_timeout", bool);
                }
                return;
            }
            case 2: {
                B.h_2 loader = (B.h_2) this.first;
                P.f initCallback = (P.f) this.second;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) this.third;
                // getClass() fails fast with a NullPointerException when loader is null.
                loader.getClass();
                try {
                    androidx.emoji2.text.o_2 emojiConfig = P.f.k((Context) loader.b);
                    if (emojiConfig == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    androidx.emoji2.text.n_2 repoLoader = (androidx.emoji2.text.n_2) emojiConfig.a;
                    synchronized (repoLoader.d) {
                        repoLoader.f = executor;
                    }
                    emojiConfig.a.m(new androidx.emoji2.text.j_2(initCallback, executor));
                } catch (Throwable error) {
                    initCallback.F(error);
                    executor.shutdown();
                }
                return;
            }
            case 3:
                UpgradeSource.c((UpgradeSource) this.first, (UpgradeSource.OnPrepareCallback) this.second, (Throwable) this.third);
                return;
            // The startup paths are tried in order. The warm-up fallback runs only when neither
            // check passes.
            default: {
                P.f.x();
                boolean supported = j0.j_2.d.b();
                i0.c_2 startUpConfig = (i0.c_2) this.first;
                startup.StartupCallback startupCallback = (startup.StartupCallback) this.second;
                if (supported) {
                    j0.l_2.a.g(startUpConfig, startupCallback);
                } else if (j0.j_2.e.b()) {
                    j0.l_2.a.b(startUpConfig, new H0.y_2(startupCallback));
                } else {
                    // Without the startup API, warm up WebView by loading its default user agent
                    WebSettings.getDefaultUserAgent(((Context) this.third).getApplicationContext());
                    // In the fallback the callback is delivered on the main thread, not on the
                    // worker that ran the warm-up.
                    new Handler(Looper.getMainLooper()).post(new NativeStartupRunnable(startupCallback));
                }
                return;
            }
        }
    }
}
