/*
 * Chrome client that answers page requests for extra capabilities through the host and its
 * activity. Console output is logged only when logging is enabled. Popup windows get their own
 * WebView with a popup client. Camera access is granted only to a fixed set of hosts, and only
 * while the app holds the camera permission. File choosers are launched through the activity's
 * launcher, which keeps one pending callback on the activity.
 */
package app.webview2;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.common.FileChooserCallbackHolder;

import androidx.core.content.ContextCompat;

import kotlin.collections.ArraysKt;

import im.miyu.app.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class NativeWebChromeClient extends WebChromeClient {
    public final WebViewHost host;
    public final boolean logEnabled;

    public NativeWebChromeClient(WebViewHost host, boolean logEnabled) {
        this.host = host;
        this.logEnabled = logEnabled;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String level = consoleMessage.messageLevel().toString();
        String message = consoleMessage.message();

        int line = consoleMessage.lineNumber();
        // Logging does not consume the message, and the result of super is still returned.
        if (logEnabled) {
            Log.d("NativeWebView", level + ": " + message + " @" + line);
        }
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // Page load progress is not tracked.
    }


    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        Object payload = resultMsg.obj;
        WebView.WebViewTransport transport = payload instanceof WebView.WebViewTransport ? (WebView.WebViewTransport)payload : null;
        // If the message carries no WebViewTransport, returning false tells WebView that no window
        // was created.
        if (transport == null) {
            return false;
        }
        WebView newWebView = new WebView(view.getContext());
        newWebView.setWebViewClient(new NativeWebViewPopupClient(host, newWebView));
        // The new WebView must be set on the transport before the message is sent, or the opener
        // receives no window.
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();
        return true;
    }


    @Override
    public void onPermissionRequest(PermissionRequest request) {
        Uri originUri = request.getOrigin();
        String[] resourcesArray = request.getResources();
        Iterable<String> requestedResources = ArraysKt.toList(resourcesArray);

        if (originUri != null) {
            String originHost = originUri.getHost();
            if (originHost != null) {
                // The host is lowercased with Locale.ROOT, so a host like LOCALHOST matches and
                // the device locale cannot change the comparison.
                String normalizedHost = originHost.toLowerCase(Locale.ROOT);
                // Only trusted and local development hosts may be granted camera access
                if (normalizedHost.equals("webapp.example") || normalizedHost.equals("main.example") || normalizedHost.equals("localhost") || normalizedHost.equals("127.0.0.1")
                        || normalizedHost.equals("0.0.0.0") || normalizedHost.equals("10.0.2.2")) {
                    boolean cameraAllowed = ContextCompat.checkSelfPermission(host.contextWrapper.getBaseContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                    List<String> allowedResources = new ArrayList<>();
                    // Only video capture is ever granted, and other resources are dropped. For
                    // example, video plus audio capture from a listed host, with the camera
                    // permission held, is granted as video only; without that permission the
                    // request is denied.
                    for (String resource : requestedResources) {
                        if (Objects.equals(resource, PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                            if (cameraAllowed) {
                                allowedResources.add(resource);
                            }
                        }
                    }
                    if (allowedResources.isEmpty()) {
                        request.deny();
                        return;
                    }
                    request.grant(allowedResources.toArray(new String[0]) );
                    return;
                }
            }
        }
        // A missing origin, a missing host or an unlisted host is always denied.
        request.deny();
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Without an activity, returning false lets WebView treat the chooser as unhandled.
        MainActivity activity = host.activity;
        if (activity != null) {
            FileChooserCallbackHolder callbackHolder = new FileChooserCallbackHolder(7, filePathCallback);
            int mode = fileChooserParams.getMode();
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            DeferredAction paramsCallback = new DeferredAction(1, fileChooserParams);
            ImageViewStyler chooserRequest = new ImageViewStyler(mode, acceptTypes, paramsCallback);
            // Cancel any chooser that is still waiting for a result
            FileChooserCallbackHolder previous = activity.pendingFileChooser;
            // WebView expects each chooser callback to be answered, so an earlier one still
            // waiting receives null before it is replaced.
            if (previous != null) {
                ((ValueCallback<?>) previous.value).onReceiveValue(null);
            }
            activity.pendingFileChooser = callbackHolder;
            try {
                activity.fileChooserLauncher.launch(MainActivity.buildFileChooserInput(chooserRequest));
                return true;
            } catch (Exception e) {
                Log.e("NativeWebView", "Failed to launch file chooser", e);
                FileChooserCallbackHolder pending = activity.pendingFileChooser;
                if (pending != null) {
                    ((ValueCallback<?>) pending.value).onReceiveValue(null);
                }
                activity.pendingFileChooser = null;
                return true;
            }
        }
        return false;
    }
}
