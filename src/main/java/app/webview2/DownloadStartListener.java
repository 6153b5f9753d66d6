package app.webview2;

import android.net.Uri;
import android.webkit.DownloadListener;

import im.miyu.app.MainActivity;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Opens download URLs through the activity's openExternalUri instead of downloading inside the
 * WebView.
 */
public final class DownloadStartListener implements DownloadListener {
    public final WebViewHost host;

    public DownloadStartListener(WebViewHost host) {
        this.host = host;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // URLs that are null or match StringsKt.isBlank are dropped. Every download is also dropped while the
        // host has no activity, as after suspend or destroy.
        if (url != null && !StringsKt.isBlank(url)) {
            MainActivity mainActivity = this.host.activity;
            if (mainActivity != null) {
                Uri uri = Uri.parse(url);
                Intrinsics.checkNotNullExpressionValue(uri, "parse(...)");
                mainActivity.openExternalUri(uri);
            }
        }
    }
}
