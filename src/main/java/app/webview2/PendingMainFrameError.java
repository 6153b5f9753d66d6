/*
 * Immutable record of a main-frame error held back for later display: the message, the failing
 * URL, the page generation when it happened and the WebView holder involved. The page client
 * discards it once a page with a higher activePageToken commits.
 */
package app.webview2;

import kotlin.jvm.internal.Intrinsics;

public final class PendingMainFrameError {

	public final String message;

	public final String failingUrl;

	/**
	 * Compared with the activity's activePageToken; a smaller value marks the error as belonging
	 * to an earlier page.
	 */
	public final long pageGeneration;

	public final NativeWebViewHolder webView;

	public PendingMainFrameError(String message, String failingUrl, long pageGeneration, NativeWebViewHolder webView) {
		// Only message is checked for null; failingUrl and webView may be null.
		Intrinsics.checkNotNullParameter(message, "message");
		this.message = message;
		this.failingUrl = failingUrl;
		this.pageGeneration = pageGeneration;
		this.webView = webView;
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof PendingMainFrameError)) return false;
		PendingMainFrameError pendingMainFrameError = (PendingMainFrameError) other;
		if (!Intrinsics.areEqual(this.message, pendingMainFrameError.message)) return false;
		if (!Intrinsics.areEqual(this.failingUrl, pendingMainFrameError.failingUrl)) return false;
		if (this.pageGeneration != pendingMainFrameError.pageGeneration) return false;
		if (!Intrinsics.areEqual(this.webView, pendingMainFrameError.webView)) return false;
		return true;
	}

	@Override
	public final int hashCode() {
		int hash = (this.message.hashCode()) * 31;
		String url = this.failingUrl;
		// A null failingUrl or webView contributes 0, which keeps hashCode consistent with equals,
		// where two nulls compare equal.
		int urlHash = (url == null ? 0 : url.hashCode());
		int combined = (Long.hashCode(this.pageGeneration) + ((hash + urlHash) * 31)) * 31;
		NativeWebViewHolder nativeWebViewHolder = this.webView;
		return combined + (nativeWebViewHolder == null ? 0 : nativeWebViewHolder.hashCode());
	}

	@Override
	public final String toString() {
		return "PendingMainFrameError(message=" + this.message + ", failingUrl=" + this.failingUrl + ", pageGeneration=" + this.pageGeneration + ", webView=" + this.webView + ")";
	}
}
