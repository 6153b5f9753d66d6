package app.webview2;

import android.net.Uri;
import android.webkit.DownloadListener;

import im.miyu.app.MainActivity;
import U0.e_2;
import b1.g_2;

/**
 * Opens download URLs through the activity's openExternalUri instead of downloading inside the
 * WebView.
 */
public final class DownloadStartListener implements DownloadListener {
    public final WebViewHost host;

    public DownloadStartListener(WebViewHost host) {
        this.host = host;
    }

    @Override // android.webkit.DownloadListener
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // URLs that are null or match g_2.j0 are dropped. Every download is also dropped while the
        // host has no activity, as after suspend or destroy.
        if (url != null && !g_2.j0(url)) {
            MainActivity mainActivity = this.host.activity;
            if (mainActivity != null) {
                Uri parse = Uri.parse(url);
                e_2.d(parse, "parse(...)");
                mainActivity.openExternalUri(parse);
            }
        }
    }
}
