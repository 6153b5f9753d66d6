package app.webview2;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import im.miyu.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Client for a throwaway WebView. The first navigation it sees is rerouted, and the WebView is
 * then destroyed.
 */
public final class NativeWebViewPopupClient extends WebViewClient {

	public boolean handled;

	public final WebViewHost host;

	public final WebView webView;

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		Intrinsics.checkNotNullParameter(view, "view");
		Intrinsics.checkNotNullParameter(request, "request");
		this.handleNavigation(request.getUrl());
		// Returning true stops the WebView from loading the URL itself. handleNavigation decides
		// where it goes instead.
		return true;
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		Intrinsics.checkNotNullParameter(view, "view");
		Intrinsics.checkNotNullParameter(url, "url");
		// When StringsKt.isBlank accepts the string, null is passed. That still uses up the one-shot and
		// destroys the WebView.
		this.handleNavigation(((!StringsKt.isBlank(url)) ? url : null) == null ? null : Uri.parse(url));
		return true;
	}

	public NativeWebViewPopupClient(WebViewHost host, WebView webView) {
		this.host = host;
		this.webView = webView;
	}

	public final void handleNavigation(Uri uri) {
		// One-shot: once handled, later callbacks are ignored, including onPageStarted from the
		// same load.
		if (this.handled) {
			return;
		}
		this.handled = true;
		if (uri != null) {
			this.host.getClass();
			if (AppUrls.isAppUri(uri)) {
				// App URIs load in the host WebView. Other URIs open externally or load in the
				// host, and are dropped if activity is null.
				this.host.webView.post(new LoadUrlTask(this.host, uri, 0));
			} else {
				MainActivity mainActivity = this.host.activity;
				if (mainActivity != null) {
					if (mainActivity.isExternalUri(uri)) {
						mainActivity.openExternalUri(uri);
					} else {
						this.host.webView.post(new LoadUrlTask(this.host, uri, 1));
					}
				}
			}
		}
		// Teardown runs even for a null uri. A plain client replaces this one before destroy, so
		// no further callbacks arrive here.
		this.webView.stopLoading();
		this.webView.setWebViewClient(new WebViewClient());
		this.webView.destroy();
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap bitmap) {
		Intrinsics.checkNotNullParameter(view, "view");
		Uri uri = null;
		if (url != null) {
			if (StringsKt.isBlank(url)) {
				url = null;
			}
			if (url != null) {
				uri = Uri.parse(url);
			}
		}
		handleNavigation(uri);
	}
}
