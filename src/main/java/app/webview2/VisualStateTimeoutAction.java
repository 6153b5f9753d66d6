/*
 * Handles the visual-state step of a resume as a Function0, with two roles fixed by the
 * constructor. Kind 0, if its ready check passes, refreshes visibility, logs a visual callback
 * timeout and completes the resume as visual_state_timeout. Kind 1 is a predicate returning a
 * Boolean that tells whether the holder, tokens and URL captured at creation still match the
 * activity.
 */
package app.webview2;

import android.util.Log;

import im.miyu.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class VisualStateTimeoutAction implements Function0 {

	public final int kind;

	/**
	 * Holds the ForegroundReadyCheck for kind 0 and the expected URL string for kind 1.
	 */
	public final Object expectedKey;

	public final MainActivity activity;

	public final long generation;

	public final NativeWebViewHolder holder;

	public final long token;

	public VisualStateTimeoutAction(ForegroundReadyCheck readyCheck, MainActivity activity, long generation, NativeWebViewHolder holder, long token) {
		this.kind = 0;
		this.expectedKey = readyCheck;
		this.activity = activity;
		this.generation = generation;
		this.holder = holder;
		this.token = token;
	}

	public VisualStateTimeoutAction(MainActivity activity, NativeWebViewHolder holder, long generation, long token, String expectedUrl) {
		this.kind = 1;
		this.activity = activity;
		this.holder = holder;
		this.generation = generation;
		this.token = token;
		this.expectedKey = expectedUrl;
	}

	@Override
	public final Object invoke() {
		Object expectedKey = this.expectedKey;
		long generation = this.generation;
		switch (this.kind) {
			case 0 -> {
				if ((Boolean) ((ForegroundReadyCheck) expectedKey).invoke()) {
					MainActivity activity = this.activity;
					activity.refreshWebViewVisibility();
					Log.w("NativeWebView", "Foreground resume visual callback timed out; dispatching the bounded lifecycle fallback, generation=" + generation);
					activity.handleResumeVisualReady(this.holder, this.token, "visual_state_timeout", true);
				}
				return Unit.INSTANCE;
			} default -> {
				MainActivity activity = this.activity;
				NativeWebViewHolder current = activity.webViewHolder;
				NativeWebViewHolder holder = this.holder;
				// Note the pairing: the stored generation is compared with activePageToken and the
				// stored token with the holder's generation; the holder must also be the same
				// instance and its current URL must equal expectedUrl.
				return (current == holder) && (activity.activePageToken == generation) && (holder.generation == this.token) && (Intrinsics.areEqual(holder.currentUrl(), expectedKey));
			}
		}
	}
}
