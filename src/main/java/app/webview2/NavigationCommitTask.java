package app.webview2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import U0.d_2;

public final class NavigationCommitTask extends d_2 implements Function0 {

	public final int kind;

	public NavigationCommitTask(int arity, Object receiver, Class owner, String name, String signature, int kind) {
		super(arity, receiver, owner, name, signature);
		this.kind = kind;
	}

	@Override
	public final Object invoke() {
		switch (this.kind) {
			case 0 -> {
				NativeWebViewClient2 receiver = (NativeWebViewClient2) this.b;
				WebViewHost holder = receiver.host;
				String normalizeUrl = NativeWebViewClient2.normalizeUrl(holder.webView.getUrl());
				Long visibleGeneration = receiver.visibleCommitGeneration;
				long generation = receiver.generation;
				// The visible-commit mark carries over only if it was set for the current
				// generation and the WebView's normalized URL still equals currentUrl.
				boolean matchesVisibleUrl = (((visibleGeneration != null) && (visibleGeneration == generation)) && (normalizeUrl != null)) && (normalizeUrl.equals(receiver.currentUrl));
				// Per-navigation state is cleared before the generation bump, so nothing from the
				// previous navigation survives into the new one.
				receiver.clearPendingReport();
				receiver.recentUrls.clear();
				long newValue = (receiver.generation + 1L);
				receiver.generation = newValue;
				receiver.sameUrlGeneration = null;
				receiver.visibleCommitGeneration = (matchesVisibleUrl ? newValue : null);
				Long currentGeneration = receiver.generation;
				// Published only after every field is updated, so observers see the new generation
				// alongside consistent state.
				holder.kernelState.publishGeneration(currentGeneration);
				return Unit.INSTANCE;
			} case 1 -> {
				((androidx.activity.v_2) this.b).e();
			} default -> {
				((androidx.activity.v_2) this.b).e();
			}
		}
		return Unit.INSTANCE;
	}
}
