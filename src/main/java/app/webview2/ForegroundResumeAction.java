/*
 * Runs one deferred step of a foreground resume as a Kotlin Function0. The constructor that is
 * used fixes kind and the type held in condition: kind 0 holds a ForegroundReadyCheck and
 * completes the resume once that check passes, and kind 1 holds a ForegroundHealthSnapshot and
 * starts waiting for the page's document identity. Both kinds carry the activity, holder,
 * generation and page token captured when the step was created.
 */
package app.webview2;

import android.util.Log;

import im.miyu.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ForegroundResumeAction implements Function0 {

	public final int kind;

	/**
	 * Typed Object because it holds either a ForegroundReadyCheck or a ForegroundHealthSnapshot;
	 * invoke casts it according to kind, which matches the constructor used.
	 */
	public final Object condition;

	public final boolean restoredInteractiveDocument;

	public final long generation;

	public final MainActivity activity;

	public final NativeWebViewHolder holder;

	public final long token;

	public ForegroundResumeAction(ForegroundReadyCheck condition, boolean restoredInteractiveDocument,
	                              long generation, MainActivity activity, NativeWebViewHolder holder, long token) {
		this.kind = 0;
		this.condition = condition;
		this.restoredInteractiveDocument = restoredInteractiveDocument;
		this.generation = generation;
		this.activity = activity;
		this.holder = holder;
		this.token = token;
	}

	public ForegroundResumeAction(MainActivity activity, NativeWebViewHolder holder,
	                              long generation, ForegroundHealthSnapshot condition,
	                              long token, boolean restoredInteractiveDocument) {
		this.kind = 1;
		this.activity = activity;
		this.holder = holder;
		this.generation = generation;
		this.condition = condition;
		this.token = token;
		this.restoredInteractiveDocument = restoredInteractiveDocument;
	}

	@Override
	public final Object invoke() {
		Object condition = this.condition;
		switch (this.kind) {
			case 0 -> {
				// When the check returns false the step does nothing and still returns Unit.
				if ((Boolean) ((ForegroundReadyCheck) condition).invoke()) {
					Log.i("NativeWebView", "Completing foreground resume after visual commit, restoredInteractiveDocument=" + this.restoredInteractiveDocument + " generation=" + this.generation);
					NativeWebViewHolder holder = this.holder;
					long token = this.token;
					this.activity.handleResumeVisualReady(holder, token, "visual_state_committed", false);
				}
				return Unit.INSTANCE;
			} default -> {
				MainActivity activity = this.activity;
				NativeWebViewHolder holder = this.holder;
				long token = this.token;
				long generation = this.generation;
				ForegroundHealthSnapshot snapshot = (ForegroundHealthSnapshot) condition;
				// Two generations are passed on: the one stored at creation and the holder's
				// generation read now, at invoke time.
				long pageGeneration = holder.generation;
				boolean restoredInteractiveDocument = this.restoredInteractiveDocument;
				String documentId = snapshot.documentId;
				String expectedHref = snapshot.href;
				Long routeReadyNonce = snapshot.routeReadyNonce;
				// The route-ready nonce is passed only when the snapshot reports route readiness
				// as supported; otherwise null is passed.
				Long routeReadiness = !snapshot.routeReadinessSupported ? null : routeReadyNonce;
				LaunchCondition watchdogAction = new LaunchCondition(activity, token, holder, generation, snapshot, 0);
				ResumeIdentityFailureAction fallbackAction = new ResumeIdentityFailureAction(activity, token, holder, generation, restoredInteractiveDocument);
				DocumentReadyAction action = new DocumentReadyAction(activity, holder, snapshot, 0);
				// waitForDocumentIdentity receives three actions built here, all bound to the same
				// activity and holder: the watchdog, the identity failure fallback and the ready
				// action.
				activity.waitForDocumentIdentity(holder, generation, pageGeneration, documentId, expectedHref, routeReadiness, watchdogAction, fallbackAction, action);
				return Unit.INSTANCE;
			}
		}
	}
}
