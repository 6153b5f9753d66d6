package session;

import android.net.Uri;
import android.util.Log;

import app.provider.WebViewProviders;
import app.webview2.NativeWebViewProviderInfo;
import app.webview2.WebViewHost;

import im.miyu.app.MainActivity;

/**
 * Per-activity session object plus the helpers the WebView client and the kernel checks use to
 * read the WebView provider and to sort out load errors.
 */
public final class SessionHelper {
    public final MainActivity activity;

    public SessionHelper(MainActivity activity) {
        this.activity = activity;
    }

    /** Builds the session object for one activity (the activity's lazy initialiser). */
    public static SessionHelper create(MainActivity activity) {
        return new SessionHelper(activity);
    }

    public static NativeWebViewProviderInfo resolveProviderInfo(MainActivity activity) {
        return WebViewProviders.detect(activity);
    }

    /**
     * True for errors that do not mean the load failed: an aborted request (the page navigated on,
     * or a download or external link took over).
     */
    public static boolean isIgnorableError(int errorCode, CharSequence description) {
        if (description == null) {
            return false;
        }
        return description.toString().contains("net::ERR_ABORTED");
    }

    /** Sub-resource failures never change the page state; they are only logged. */
    public static void reportSubresourceError(Uri url, String detail) {
        String target = url != null ? WebViewHost.sanitizeUrl(url.toString()) : "null";
        Log.w("NativeWebView", "Sub-resource load failed url=" + target + " " + detail);
    }
}
