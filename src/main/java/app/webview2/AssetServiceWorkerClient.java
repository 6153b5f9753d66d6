package app.webview2;

import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import U0.e_2;
import b1.o_2;

public final class AssetServiceWorkerClient extends ServiceWorkerClient {
    public final StateHolder handler;

    public AssetServiceWorkerClient(StateHolder stateHolder) {
        this.handler = stateHolder;
    }

    @Override // android.webkit.ServiceWorkerClient
    public final WebResourceResponse shouldInterceptRequest(WebResourceRequest webResourceRequest) {
        e_2.e(webResourceRequest, "request");
        // Only GET is intercepted. Returning null lets the WebView load other methods itself.
        if (!o_2.c0(webResourceRequest.getMethod(), "GET")) {
            return null;
        }
        Uri url = webResourceRequest.getUrl();
        // Tagged "service_worker" so the handler can tell these from page requests.
        return this.handler.interceptRequest(url, "service_worker");
    }
}
