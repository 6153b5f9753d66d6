/*
 * Kotlin function reference invoked without arguments, whose kind picks the action. Kind 0 takes
 * the page client as receiver and opens a fresh navigation generation from the WebView's current
 * state, while the other kinds take an OnBackPressedDispatcher and make it recompute which back
 * callbacks are enabled.
 */
package app.webview2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;

public final class NavigationCommitTask extends FunctionReferenceImpl implements Function0 {

	public final int kind;

	public NavigationCommitTask(int arity, Object receiver, Class owner, String name, String signature, int kind) {
		super(arity, receiver, owner, name, signature, 0);
		this.kind = kind;
	}

	@Override
	public final Object invoke() {
		switch (this.kind) {
			case 0 -> {
				NativeWebViewPageClient receiver = (NativeWebViewPageClient) this.receiver;
				WebViewHost holder = receiver.host;
				String normalizedUrl = NativeWebViewPageClient.normalizeUrl(holder.webView.getUrl());
				Long visibleGeneration = receiver.visibleCommitGeneration;
				long generation = receiver.generation;
				// The visible-commit mark carries over only when the old generation was committed
				// and the WebView still shows currentUrl.
				boolean matchesVisibleUrl = (((visibleGeneration != null) && (visibleGeneration == generation)) && (normalizedUrl != null)) && (normalizedUrl.equals(receiver.currentUrl));
				receiver.clearPendingReport();
				// With recentUrls cleared, no earlier URL is treated as stale in the new
				// generation.
				receiver.recentUrls.clear();
				long nextGeneration = (receiver.generation + 1L);
				receiver.generation = nextGeneration;
				receiver.sameUrlGeneration = null;
				// Carrying the mark forward keeps late errors for an already committed page
				// ignored after the generation moves.
				receiver.visibleCommitGeneration = (matchesVisibleUrl ? nextGeneration : null);
				Long currentGeneration = receiver.generation;
				// The host is told the new generation only after all fields are updated, so a
				// listener reading them sees the new state.
				holder.generationChanged.invoke(currentGeneration);
				return Unit.INSTANCE;
			} case 1 -> {
				refreshEnabledCallbacks((OnBackPressedDispatcher) this.receiver);
			} default -> {
				refreshEnabledCallbacks((OnBackPressedDispatcher) this.receiver);
			}
		}
		return Unit.INSTANCE;
	}

	// The dispatcher recomputes which callbacks are enabled whenever a callback is added or
	// removed, so a disabled probe added and removed again makes it refresh that state.
	private static void refreshEnabledCallbacks(OnBackPressedDispatcher dispatcher) {
		OnBackPressedCallback probe = new OnBackPressedCallback(false) {
			@Override
			public void handleOnBackPressed() {
			}
		};
		dispatcher.addCallback(probe);
		probe.remove();
	}
}
