/*
 * Defers one of several callbacks as a Runnable, picking the action by kind and casting target and
 * argument to the types that kind expects. The cases deliver a loaded typeface, run a script in
 * the native web view, and dispatch a bridge message to the activity with an error reply on
 * failure. Others hand kernel prepare and init results to listeners, check a boot deadline,
 * schedule a profile write, wire back-navigation dispatch and report an upgrade error. Each
 * instance runs one case and keeps no state of its own.
 */
package app.webview;

import app.webview2.AppUrls;
import app.webview2.BridgeMessageMeta;
import app.webview2.JsMessageBridge;
import app.webview2.KernelInitResult;
import app.webview2.KernelPrepareResult;
import app.webview2.NativeWebViewHolder;
import app.webview2.WebViewHost;
import app.bridge.BridgeSender;
import kotlin.jvm.functions.Function1;
import androidx.core.os.HandlerCompat;
import androidx.profileinstaller.ProfileInstaller;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.activity.OnBackPressedDispatcher;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.norman.webviewup.lib.UpgradeCallback;
import com.norman.webviewup.lib.WebViewUpgrade;

import im.miyu.app.MainActivity;

import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class WebViewTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public WebViewTask(Object target, int kind, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                FontCallback fontCallback = (FontCallback) this.target;
                Typeface typeface = (Typeface) this.argument;
                fontCallback.onFontRetrieved(typeface);
                return;
            case 1:
                NativeWebViewHolder nativeWebViewHolder = (NativeWebViewHolder) this.target;
                // The script's result is not needed, so no callback is passed.
                nativeWebViewHolder.evaluateScript((String) this.argument, null);
                return;
            case 2:
                JsMessageBridge jsMessageBridge = (JsMessageBridge) this.target;
                String message = (String) this.argument;
                WebViewHost bridgeHost = jsMessageBridge.target;
                MainActivity mainActivity = bridgeHost.activity;
                // Without an activity, the message is dropped with no reply.
                if (mainActivity != null) {
                    try {
                        mainActivity.handleBridgeMessage(message, bridgeHost.bridge);
                    } catch (Exception e) {
                        Log.e("NativeWebView", "Failed to dispatch bridge message", e);
                        BridgeMessageMeta messageMeta = null;
                        try {
                            JSONObject messageJson = new JSONObject(message);
                            // optString falls back to empty strings, so a message lacking an id or
                            // type is still rejected, addressed by empty values.
                            String messageId = messageJson.optString("id", "");
                            String messageType = messageJson.optString("type", "");
                            messageMeta = new BridgeMessageMeta(messageId, messageType);
                        } catch (Exception e2) {
                            // Not a parsable message: there is no id to answer with an error.
                        }
                        if (messageMeta != null) {
                            BridgeSender jsBridge = bridgeHost.bridge;
                            String errorMessage = e.getMessage();
                            // The exception's text becomes the rejection message; an exception
                            // without text gets a fixed fallback.
                            String fallbackMessage = errorMessage == null ? "Bridge dispatch failed" : errorMessage;
                            jsBridge.reject(messageMeta.messageId, messageMeta.messageType, "INTERNAL_ERROR", fallbackMessage);
                        }
                    }
                }
                return;
            case 3:
                // Kinds 3 and 4 pass the result straight to the listener, which runs on whichever
                // thread runs this task.
                Function1 prepareResultCallback = (Function1) this.target;
                KernelPrepareResult prepareResult = (KernelPrepareResult) this.argument;
                prepareResultCallback.invoke(prepareResult);
                return;
            case 4:
                Function1 initResultListener = (Function1) this.target;
                KernelInitResult initResult = (KernelInitResult) this.argument;
                initResultListener.invoke(initResult);
                return;
            case 5:
                WebViewHost webViewHost = (WebViewHost) this.target;
                // The pending timeout is cleared first, so the host no longer holds it even when
                // the host is already destroyed.
                webViewHost.pendingTimeout = null;
                if (!webViewHost.destroyed) {
                    Uri uri = null;
                    String url = webViewHost.webView.getUrl();
                    // A missing or unparsable URL leaves uri null for the boot page check.
                    if (url != null) {
                        try {
                            uri = Uri.parse(url);
                        } catch (Throwable th) {
                            uri = null;
                        }
                    }
                    // Still on the native boot page when the deadline fires: report the failure.
                    if (AppUrls.isNativeBootUri(uri)) {
                        String targetUrl = (String) this.argument;
                        // Only the sanitized form of the target URL is logged.
                        Log.w("AppAsset", "native_bootstrap_deadline_reached target=".concat(WebViewHost.sanitizeUrl(targetUrl)));
                        MainActivity hostActivity = webViewHost.activity;
                        if (hostActivity != null) {
                            hostActivity.handleMainFrameError("\u672c\u5730\u542f\u52a8\u73af\u5883\u6e05\u7406\u5931\u8d25", targetUrl);
                        }
                    }
                }
                return;
            case 6:
                Handler handler;
                // From API 28, the handler posts asynchronous messages, which sync barriers on the
                // main looper do not hold back.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    handler = HandlerCompat.createAsync(Looper.getMainLooper());
                } else {
                    handler = new Handler(Looper.getMainLooper());
                }
                // Write the profile after a base delay plus a random extra.
                int extraDelay = new Random().nextInt(Math.max(1000, 1));
                Context context = (Context) this.argument;
                handler.postDelayed(() -> writeProfileInBackground(context), extraDelay + 5000);
                return;
            case 7:
                MainActivity activity = (MainActivity) this.target;
                OnBackPressedDispatcher dispatcher = (OnBackPressedDispatcher) this.argument;
                // The back-invoked dispatcher is linked only on ON_CREATE and only from API 33,
                // where the platform dispatcher exists.
                LifecycleEventObserver observer = (source, event) -> { if (event == Lifecycle.Event.ON_CREATE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) dispatcher.setOnBackInvokedDispatcher(activity.getOnBackInvokedDispatcher()); };
                activity.getLifecycle().addObserver(observer);
                return;
            default:
                // Any kind above 7 reports the throwable to the upgrade callback.
                WebViewUpgrade.notifyUpgradeError((UpgradeCallback) this.target, (Throwable) this.argument);
                return;
        }
    }

    // The profile is written on a one-thread pool whose thread ends once the work is done.
    private static void writeProfileInBackground(Context context) {
        // With zero core threads and an unbounded queue, the executor still starts one thread for
        // the first task, because it finds no running worker.
        new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>())
                .execute(() -> ProfileInstaller.writeProfile(context));
    }
}
