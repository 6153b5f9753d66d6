/*
 * Routes service worker fetches to the shared StateHolder: non-GET requests return null so WebView
 * handles them itself, and GET request URLs go to the holder's interceptRequest tagged with the
 * "service_worker" source.
 */
package app.webview2;

import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class AssetServiceWorkerClient extends ServiceWorkerClient {
    public final StateHolder handler;

    public AssetServiceWorkerClient(StateHolder stateHolder) {
        this.handler = stateHolder;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(request, "request");
        if (!StringsKt.equals(request.getMethod(), "GET", true)) {
            return null;
        }
        Uri url = request.getUrl();
        return this.handler.interceptRequest(url, "service_worker");
    }
}
