/*
 * Handles the page's answer to a route-readiness query and replies to the bridge with whether the
 * route was accepted and whether it is already interactive. Acceptance needs the answer "true" and
 * the holder's fresh-document check. Forced, visual or interactive requests also need generation
 * readiness. An accepted interactive request may record a new pending route on the holder and ask
 * the activity to retry the load. An accepted forced or visual request either resumes at once when
 * the document is ready, or asks the activity for a foreground visual-state check. Any exception,
 * checked ones included, is rethrown unchecked.
 */
package app.webview2;

import im.miyu.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class NativeRouteReadyCallback implements Function1 {
    public final MainActivity activity;
    public final app.bridge.BridgeSender bridgeResponder;
    public final boolean forced;
    public final String route;
    public final BridgeRequest requestInfo;
    public final NativeWebViewHolder holder;
    public final long pageToken;
    public final Long generation;
    public final long nonce;
    public final String visualKey;
    public final boolean wantsInteractive;
    public final boolean wantsVisual;

    public NativeRouteReadyCallback(NativeWebViewHolder holder, String route, boolean forced, boolean wantsVisual, boolean wantsInteractive, String visualKey, long nonce, MainActivity activity, app.bridge.BridgeSender bridgeResponder, BridgeRequest requestInfo, long pageToken, Long generation) {
        this.holder = holder;
        this.route = route;
        this.forced = forced;
        this.wantsVisual = wantsVisual;
        this.wantsInteractive = wantsInteractive;
        this.visualKey = visualKey;
        this.nonce = nonce;
        this.activity = activity;
        this.bridgeResponder = bridgeResponder;
        this.requestInfo = requestInfo;
        this.pageToken = pageToken;
        this.generation = generation;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            String result = (String) obj;
            // Any other answer, including null or "false", rejects the request and skips every
            // later step, so only the bridge reply is sent.
            boolean confirmed = Intrinsics.areEqual(result, "true");
            NativeWebViewHolder holder = this.holder;
            String route = this.route;
            boolean forced = this.forced;
            boolean wantsVisual = this.wantsVisual;
            boolean wantsInteractive = this.wantsInteractive;
            boolean accepted;
            if (confirmed) {
                Intrinsics.checkNotNull(route);
                // A plain request needs only isFreshDocument. Forced, visual or interactive requests
                // also need isReadyForCurrentGeneration.
                if (holder.isFreshDocument(route) && (!forced && !wantsVisual && !wantsInteractive || holder.isReadyForCurrentGeneration())) {
                    accepted = true;
                } else {
                    accepted = false;
                }
            } else {
                accepted = false;
            }
            String visualKey = this.visualKey;
            long nonce = this.nonce;
            boolean interactive;
            // interactive is computed only for accepted forced or visual requests, so a request
            // that only wants interactive always reports interactive=false.
            if (accepted && (forced || wantsVisual)) {
                Intrinsics.checkNotNull(route);
                Intrinsics.checkNotNull(visualKey);
                Long boxedNonce = nonce;
                // The nonce is passed as the ready nonce only for visual requests. A forced,
                // non-visual check passes null.
                if (holder.isDocumentReady(route, visualKey, !wantsVisual ? null : boxedNonce)) {
                    interactive = true;
                } else {
                    interactive = false;
                }
            } else {
                interactive = false;
            }
            MainActivity activity = this.activity;
            if (accepted && wantsInteractive) {
                Intrinsics.checkNotNull(route);
                Intrinsics.checkNotNull(visualKey);
                holder.getClass();
                // A blank route or key, a key that differs from the current URL, or a nonce of 0
                // or less leaves the pending state untouched.
                if (!StringsKt.isBlank(route) && !StringsKt.isBlank(visualKey) && visualKey.equals(holder.currentUrl()) && nonce > 0L && holder.isFreshDocument(route) && holder.isReadyForCurrentGeneration()) {
                    // For example, with the same key and a pending nonce of 4, nonce 5 replaces
                    // the pending state while 4 or 3 leave it as is; a null pending nonce is
                    // always replaced.
                    Long pendingNonce = holder.routeNonce;
                    // Only a newer nonce (or another visual key) replaces the pending route state
                    if (!Intrinsics.areEqual(holder.routeHref, visualKey) || pendingNonce == null || pendingNonce < nonce) {
                        holder.readySignalled = false;
                        holder.routeDocumentId = route;
                        holder.routeHref = visualKey;
                        holder.routeNonce = nonce;
                        holder.routeReady = false;
                        activity.retryLoad();
                    }
                }
            }
            if (accepted && (forced || wantsVisual)) {
                long pageToken = this.pageToken;
                Long generation = this.generation;
                // Already ready: the resume timeout is cancelled, the resume attempt count reset
                // to 0 and the route marked interactive before a kind-1 action is posted to the
                // view.
                if (interactive) {
                    activity.cancelResumeTimeout();
                    activity.resumeAttempts = 0;
                    activity.markRouteInteractive();
                    // The kind-1 action takes visualKey as its expected key and route as its URL
                    // key; the kind-0 action below takes them the other way round, which matches
                    // how each kind uses those two fields.
                    holder.postToView(new NativeWebViewAction(activity, holder, pageToken, generation, visualKey, route, nonce, wantsVisual, 1));
                } else {
                    // Not yet ready: the activity gets a kind-3 check that is true only while this
                    // holder, page token, generation and URL are still current, a kind-0 action
                    // that waits for document identity, and a kind-0 check task that refreshes
                    // visibility and retries the load under those same conditions, along with the
                    // visual-state timeout.
                    NativeWebViewCheckTask readyCheck = new NativeWebViewCheckTask(activity, holder, pageToken, generation, visualKey, 3);
                    NativeWebViewAction commitAction = new NativeWebViewAction(activity, holder, pageToken, generation, route, visualKey, nonce, wantsVisual, 0);
                    NativeWebViewCheckTask timeoutAction = new NativeWebViewCheckTask(activity, holder, pageToken, generation, visualKey, 0);
                    activity.requestForegroundVisualState(holder, readyCheck, "native_route_ready_visual_state_timeout", activity.visualStateTimeoutMs, commitAction, timeoutAction);
                }
            }
            BridgeRequest requestInfo = this.requestInfo;
            String id = requestInfo.id;
            // The reply always carries both flags, e.g. {"accepted":true,"interactive":false} for
            // an accepted request whose document is not ready yet.
            JSONObject response = new JSONObject().put("accepted", accepted).put("interactive", interactive);
            Intrinsics.checkNotNullExpressionValue(response, "put(...)");
            String type = requestInfo.type;
            this.bridgeResponder.resolve(id, type, response);
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
