/*
 * Runnable whose kind picks one of five unrelated jobs over three untyped fields, each cast to
 * what that kind expects. Kind 0 passes a bridge-resolve script to a sender's value callback. Kind
 * 1 runs a supplied check and, if it is true, refreshes the activity's visibility and finishes
 * with the initial resume frame timeout. Kind 2 loads emoji font metadata on a given executor, and
 * kind 3 delivers an upgrade source's prepare result. Any other kind starts the web view up
 * asynchronously where the web view supports it.
 */
package app.webview2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;

import com.norman.webviewup.lib.source.UpgradeSource;

import androidx.emoji2.text.DefaultEmojiCompatConfig;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.MetadataRepo;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewStartUpConfig;
import androidx.webkit.internal.WebViewFeatureInternal;
import androidx.webkit.internal.WebViewGlueCommunicator;

import app.bridge.BridgeSender;

import java.lang.reflect.Method;

import im.miyu.app.MainActivity;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;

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

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // JSONObject.quote turns each argument into a quoted, escaped string literal; for
                // example, an id abc becomes "abc" in the script.
                String expression = "window.__miyuNativeBridgeResolve(" + JSONObject.quote((String) this.second) + ", " + JSONObject.quote((String) this.third) + ");";
                ((ValueCallbackAdapter) ((BridgeSender) this.first).valueCallback).invoke(expression);
                return;
            }
            case 1: {
                Function0 bridgeRequestor = (Function0) this.first;
                // The supplied function must return a non-null Boolean, since null would throw on
                // unboxing.
                Boolean check = (Boolean) bridgeRequestor.invoke();
                if (check.booleanValue()) {
                    MainActivity mainActivity = (MainActivity) this.second;
                    mainActivity.refreshWebViewVisibility();
                    TimeoutFinishCallback finish = (TimeoutFinishCallback) this.third;
                    finish.invoke("initial_resume_frame_timeout", Boolean.TRUE);
                }
                return;
            }
            case 2: {
                Context context = (Context) this.first;
                EmojiCompat.MetadataRepoLoaderCallback initCallback = (EmojiCompat.MetadataRepoLoaderCallback) this.second;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) this.third;
                // getClass() fails fast with a NullPointerException when context is null.
                context.getClass();
                try {
                    // DefaultEmojiCompatConfig.create returns null when no font provider is found.
                    // That case becomes a RuntimeException, which the catch below reports through
                    // onFailed.
                    FontRequestEmojiCompatConfig emojiConfig = DefaultEmojiCompatConfig.create(context);
                    if (emojiConfig == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    EmojiCompat.MetadataRepoLoader repoLoader = metadataRepoLoader(emojiConfig);
                    // The loading executor is set while holding the loader's monitor, before load
                    // is called.
                    synchronized (repoLoader) {
                        emojiConfig.setLoadingExecutor(executor);
                    }
                    // The wrapper shuts the executor down once a result is delivered, so this
                    // executor serves only this one load.
                    repoLoader.load(new ShutdownOnResultCallback(initCallback, executor));
                } catch (Throwable error) {
                    // On any failure, including the reflective lookup, the callback is told and
                    // the executor is shut down directly.
                    initCallback.onFailed(error);
                    executor.shutdown();
                }
                return;
            }
            case 3:
                // Kind 3 only forwards its three fields as the source, the callback and the error.
                UpgradeSource.deliverPrepareResult((UpgradeSource) this.first, (UpgradeSource.OnPrepareCallback) this.second, (Throwable) this.third);
                return;
            default: {
                WebViewGlueCommunicator.getWebViewClassLoader();
                boolean supported = WebViewFeatureInternal.ASYNC_WEBVIEW_STARTUP_V2.isSupportedByWebView();
                WebViewStartUpConfig startUpConfig = (WebViewStartUpConfig) this.first;
                startup.WebViewStartupOutcomeReceiver startupCallback = (startup.WebViewStartupOutcomeReceiver) this.second;
                // The V2 startup API is preferred; the older API gets the same receiver, adapted
                // to a startup callback through a method reference.
                if (supported) {
                    WebViewGlueCommunicator.getFactory().startUpWebView(startUpConfig, startupCallback);
                } else if (WebViewFeatureInternal.ASYNC_WEBVIEW_STARTUP.isSupportedByWebView()) {
                    WebViewGlueCommunicator.getFactory().startUpWebView(startUpConfig, (WebViewCompat.WebViewStartUpCallback) startupCallback::onResult);
                } else {
                    // Without the startup API, warm up WebView by loading its default user agent
                    WebSettings.getDefaultUserAgent(((Context) this.third).getApplicationContext());
                    // In this case the receiver is notified from the main looper by a startup
                    // runnable, after the user-agent call returns.
                    new Handler(Looper.getMainLooper()).post(new NativeStartupRunnable(startupCallback));
                }
                return;
            }
        }
    }

    // The metadata loader of a font-request config is only reachable through its protected
    // getter.
    private static EmojiCompat.MetadataRepoLoader metadataRepoLoader(EmojiCompat.Config config) throws ReflectiveOperationException {
        // getDeclaredMethod looks only on EmojiCompat.Config itself, and setAccessible lets the
        // protected getter be called from here.
        Method getter = EmojiCompat.Config.class.getDeclaredMethod("getMetadataRepoLoader");
        getter.setAccessible(true);
        return (EmojiCompat.MetadataRepoLoader) getter.invoke(config);
    }

    /**
     * Passes the load result on and then shuts the loading executor down, whichever way the load
     * ends.
     */
    private static final class ShutdownOnResultCallback extends EmojiCompat.MetadataRepoLoaderCallback {
        private final EmojiCompat.MetadataRepoLoaderCallback delegate;
        private final ThreadPoolExecutor executor;

        ShutdownOnResultCallback(EmojiCompat.MetadataRepoLoaderCallback delegate, ThreadPoolExecutor executor) {
            this.delegate = delegate;
            this.executor = executor;
        }

        @Override
        public void onLoaded(MetadataRepo metadataRepo) {
            try {
                this.delegate.onLoaded(metadataRepo);
            } finally {
                // finally makes the shutdown happen even if the delegate throws.
                this.executor.shutdown();
            }
        }

        @Override
        public void onFailed(Throwable throwable) {
            try {
                this.delegate.onFailed(throwable);
            } finally {
                this.executor.shutdown();
            }
        }
    }
}
