/*
 * Calls resumeWebPage on the stored activity with the stored holder, as a Kotlin Function0. Each
 * kind takes the same path, so kind does not change the behaviour, and the result is always Unit.
 */
package app.webview2;

import im.miyu.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ResumeWebPageAction implements Function0 {

	public final int kind;

	public final MainActivity activity;

	public final NativeWebViewHolder holder;

	public ResumeWebPageAction(MainActivity activity, NativeWebViewHolder holder, int kind) {
		this.kind = kind;
		this.activity = activity;
		this.holder = holder;
	}

	@Override
	public final Object invoke() {
		NativeWebViewHolder holder = this.holder;
		MainActivity activity = this.activity;
		switch (this.kind) {
			case 0 -> {
				activity.resumeWebPage(holder);
				return Unit.INSTANCE;
			} case 1 -> {
				activity.resumeWebPage(holder);
				return Unit.INSTANCE;
			} default -> {
				activity.resumeWebPage(holder);
				return Unit.INSTANCE;
			}
		}
	}
}
