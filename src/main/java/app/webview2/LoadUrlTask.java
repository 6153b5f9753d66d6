/*
 * Loads a stored Uri into a host's WebView as a Runnable. Both kinds run the same steps: the
 * host's readiness callback is reset first, so that state reflects only the new load, then loadUrl
 * is called with the Uri's string form.
 */
package app.webview2;

import android.net.Uri;

public final class LoadUrlTask implements Runnable {

	public final int kind;

	public final WebViewHost holder;

	public final Uri uri;

	public LoadUrlTask(WebViewHost holder, Uri uri, int kind) {
		this.kind = kind;
		this.holder = holder;
		this.uri = uri;
	}

	@Override
	public final void run() {
		switch (this.kind) {
			case 0 -> {
				WebViewHost holder = this.holder;
				holder.resetReadiness.invoke();
				holder.webView.loadUrl(this.uri.toString());
			} default -> {
				WebViewHost holder = this.holder;
				holder.resetReadiness.invoke();
				holder.webView.loadUrl(this.uri.toString());
			}
		}
	}
}
