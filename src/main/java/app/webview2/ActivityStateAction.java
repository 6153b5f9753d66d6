package app.webview2;

import im.miyu.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Every kind calls resumeWebPage on the same holder. The kind value only tells the call sites
 * apart.
 */
public final class ActivityStateAction implements Function0 {

	public final int kind;

	public final MainActivity activity;

	public final NativeWebViewHolder webView;

	public ActivityStateAction(MainActivity activity, NativeWebViewHolder webView, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.webView = webView;
	}

	@Override
	public final Object invoke() {
		NativeWebViewHolder webView = this.webView;
		MainActivity activity = this.activity;
		switch (this.kind) {
			case 0 -> {
				activity.resumeWebPage(webView);
				return Unit.INSTANCE;
			} case 1 -> {
				activity.resumeWebPage(webView);
				return Unit.INSTANCE;
			} default -> {
				activity.resumeWebPage(webView);
				return Unit.INSTANCE;
			}
		}
	}
}
