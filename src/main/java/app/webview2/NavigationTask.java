/*
 * Deferred navigation step tied to an activity and a URL, with its mode chosen at construction.
 * Mode 0 clears the failure count and error overlay and forces a foreground recovery. Mode 1 opens
 * the URL externally. The two-argument constructor's mode 2 opens the URL externally, with a
 * fallback when the URL is absent.
 */
package app.webview2;

import android.net.Uri;

import im.miyu.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;


public final class NavigationTask implements Function0 {
    public final int mode;
    public final String url;
    public final MainActivity activity;

    public NavigationTask(MainActivity activity, String url, int mode) {
        this.mode = mode;
        this.url = url;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        MainActivity activity = this.activity;
        String url = this.url;
        switch (this.mode) {
            case 0:
                activity.failureCount = 0;
                activity.resetErrorOverlay();
                // The reason passed on is the fixed prefix followed by the URL.
                activity.recoverForegroundWebView("manual_retry_after_recovery_limit:" + url, true);
                return Unit.INSTANCE;
            case 1:
                Uri uri = Uri.parse(url);
                Intrinsics.checkNotNullExpressionValue(uri, "parse(...)");
                activity.openExternalUri(uri);
                return Unit.INSTANCE;
            default:
                // A null or blank URL falls back to restoredWebViewUrl, and if that is also null
                // or blank, to a fixed default address.
                Uri target = (url == null || StringsKt.isBlank(url)) ? null : Uri.parse(url);
                if (target == null) {
                    String fallback = activity.restoredWebViewUrl;
                    if (fallback == null || StringsKt.isBlank(fallback)) {
                        fallback = "https://main.example";
                    } else {
                        fallback = activity.restoredWebViewUrl;
                    }
                    target = Uri.parse(fallback);
                }
                Intrinsics.checkNotNull(target);
                activity.openExternalUri(target);
                return Unit.INSTANCE;
        }
    }

    public NavigationTask(MainActivity activity, String url) {
        this.mode = 2;
        this.url = url;
        this.activity = activity;
    }
}
