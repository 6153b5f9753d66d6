/*
 * No-argument task whose kind selects one of five checks or actions on a holder, each tied to a
 * page token. Kinds 0 to 3 first require that the activity's current holder and active page token
 * are the stored ones, that the holder generation equals the stored Long, and that its current URL
 * equals the second payload. Kind 0 then refreshes visibility and retries the load. Kinds 1 to 3
 * return that match as a Boolean, and kind 1 also needs a resumed, focused activity with a hidden
 * error overlay. Any other kind starts a document-identity wait from a health snapshot.
 */
package app.webview2;

import android.view.View;

import im.miyu.app.MainActivity;

import androidx.lifecycle.Lifecycle;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class NativeWebViewCheckTask implements Function0 {
    public final MainActivity activity;
    public final NativeWebViewHolder holder;
    public final int kind;
    public final Object payload;
    public final Object secondPayload;
    public final long token;

    public NativeWebViewCheckTask(MainActivity activity, NativeWebViewHolder holder, long token, Object payload, Object secondPayload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.holder = holder;
        this.token = token;
        this.payload = payload;
        this.secondPayload = secondPayload;
    }

    @Override
    public final Object invoke() {
        // Stays false unless every condition of a Boolean kind holds, so any mismatch answers
        // false.
        boolean matchesCurrent = false;
        final long token = this.token;
        final NativeWebViewHolder holder = this.holder;
        final MainActivity activity = this.activity;
        final Object secondPayload = this.secondPayload;
        final Object payload = this.payload;
        switch (this.kind) {
            case 0: {
                if (activity.webViewHolder == holder && activity.activePageToken == token) {
                    long generation = holder.generation;
                    Long expected = (Long) payload;
                    if (expected != null && generation == expected.longValue() && Intrinsics.areEqual(holder.currentUrl(), secondPayload)) {
                        activity.refreshWebViewVisibility();
                        activity.retryLoad();
                    }
                }
                return Unit.INSTANCE;
            }
            case 1: {
                if (activity.webViewHolder == holder && activity.activePageToken == token) {
                    long generation = holder.generation;
                    Long expected = (Long) payload;
                    if (expected != null && generation == expected.longValue() && Intrinsics.areEqual(holder.currentUrl(), secondPayload)
                            && activity.getLifecycle().getCurrentState().compareTo(Lifecycle.State.RESUMED) >= 0 && activity.hasWindowFocus()) {
                        View errorOverlay = activity.errorOverlay;
                        // errorOverlay is a late-initialized Kotlin property, so reading it before
                        // it is set throws instead of yielding null.
                        if (errorOverlay == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("errorOverlay");
                            throw null;
                        }
                        if (errorOverlay.getVisibility() != View.VISIBLE && !activity.isFinishing() && !activity.isDestroyed()) {
                            matchesCurrent = true;
                        }
                    }
                }
                return Boolean.valueOf(matchesCurrent);
            }
            case 2: {
                if (activity.webViewHolder == holder && activity.activePageToken == token) {
                    long generation = holder.generation;
                    Long expected = (Long) payload;
                    if (expected != null && generation == expected.longValue() && Intrinsics.areEqual(holder.currentUrl(), secondPayload)
                            && !activity.isFinishing() && !activity.isDestroyed()) {
                        matchesCurrent = true;
                    }
                }
                return Boolean.valueOf(matchesCurrent);
            }
            // Kind 3 applies exactly the same test as kind 2.
            case 3: {
                if (activity.webViewHolder == holder && activity.activePageToken == token) {
                    long generation = holder.generation;
                    Long expected = (Long) payload;
                    if (expected != null && generation == expected.longValue() && Intrinsics.areEqual(holder.currentUrl(), secondPayload)
                            && !activity.isFinishing() && !activity.isDestroyed()) {
                        matchesCurrent = true;
                    }
                }
                return Boolean.valueOf(matchesCurrent);
            }
            default: {
                // This kind skips the holder and page-token checks and uses the holder's current
                // generation, so it always starts a wait.
                long generation = holder.generation;
                ForegroundHealthSnapshot snapshot = (ForegroundHealthSnapshot) payload;
                String documentId = snapshot.documentId;
                Long nonce = snapshot.routeReadyNonce;
                // The snapshot's ready nonce is used only when the snapshot reports route
                // readiness as supported; for example, supported=false with nonce 7 passes null.
                Long identity = snapshot.routeReadinessSupported ? nonce : null;
                MainActivityCommand command = new MainActivityCommand(activity, 1);
                ResumeTask resumeTask = new ResumeTask(activity, token, holder, snapshot);
                // Here the second payload must be a SwitchableAction, whereas kinds 0 to 3 use it
                // as a URL key.
                activity.waitForDocumentIdentity(holder, token, generation, documentId, snapshot.href, identity, (SwitchableAction) secondPayload, command, resumeTask);
                return Unit.INSTANCE;
            }
        }
    }
}
