package app.webview2;

import im.miyu.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * Completes a route-ready bridge request. It decides whether the route is accepted and
 * interactive, may record a pending route and retry the load, and answers with both flags.
 */
public final class NativeRouteReadyCallback implements Function1 {
    public final MainActivity activity;
    public final app.bridge.BridgeSender bridgeResponder;
    public final boolean forced;
    public final String route;
    public final BridgeRequest requestInfo;
    public final NativeWebViewHolder routeState;
    public final long timeoutMs;
    public final Long tokenBoxed;
    public final long token;
    public final String visualKey;
    public final boolean wantsInteractive;
    public final boolean wantsVisual;

    public NativeRouteReadyCallback(NativeWebViewHolder routeState, String route, boolean forced, boolean wantsVisual, boolean wantsInteractive, String visualKey, long token, MainActivity activity, app.bridge.BridgeSender bridgeResponder, BridgeRequest requestInfo, long timeoutMs, Long tokenBoxed) {
        this.routeState = routeState;
        this.route = route;
        this.forced = forced;
        this.wantsVisual = wantsVisual;
        this.wantsInteractive = wantsInteractive;
        this.visualKey = visualKey;
        this.token = token;
        this.activity = activity;
        this.bridgeResponder = bridgeResponder;
        this.requestInfo = requestInfo;
        this.timeoutMs = timeoutMs;
        this.tokenBoxed = tokenBoxed;
    }

    @Override // Function1
    public final Object invoke(Object obj) {
        try {
            String result = (String) obj;
            // Only a result equal to "true" can lead to acceptance.
            boolean confirmed = Intrinsics.areEqual(result, "true");
            NativeWebViewHolder routeState = this.routeState;
            String route = this.route;
            boolean forced = this.forced;
            boolean wantsVisual = this.wantsVisual;
            boolean wantsInteractive = this.wantsInteractive;
            boolean accepted;
            if (confirmed) {
                Intrinsics.checkNotNull(route);
                // A plain request needs only acceptsRoute. Forced, visual or interactive requests
                // also need supportsReadinessSignals.
                if (routeState.isFreshDocument(route) && (!forced && !wantsVisual && !wantsInteractive || routeState.isReadyForCurrentGeneration())) {
                    accepted = true;
                } else {
                    accepted = false;
                }
            } else {
                accepted = false;
            }
            String visualKey = this.visualKey;
            long token = this.token;
            boolean interactive;
            if (accepted && (forced || wantsVisual)) {
                Intrinsics.checkNotNull(route);
                Intrinsics.checkNotNull(visualKey);
                Long boxedToken = token;
                // The token is passed as the ready nonce only for visual requests. A forced,
                // non-visual check passes null.
                if (routeState.isDocumentReady(route, visualKey, !wantsVisual ? null : boxedToken)) {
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
                routeState.getClass();
                // A blank route or key, a key that differs from the current URL, or a token of 0
                // or less leaves the pending state untouched.
                if (!StringsKt.isBlank(route) && !StringsKt.isBlank(visualKey) && visualKey.equals(routeState.currentUrl()) && token > 0L && routeState.isFreshDocument(route) && routeState.isReadyForCurrentGeneration()) {
                    Long pendingToken = routeState.routeNonce;
                    // Only a newer token (or another visual key) replaces the pending route state
                    if (!Intrinsics.areEqual(routeState.routeHref, visualKey) || pendingToken == null || pendingToken < token) {
                        // Readiness flags are reset before the new pending route is stored, and
                        // the load is retried only after all fields are set.
                        routeState.readySignalled = false;
                        routeState.routeDocumentId = route;
                        routeState.routeHref = visualKey;
                        routeState.routeNonce = token;
                        routeState.routeReady = false;
                        activity.retryLoad();
                    }
                }
            }
            // A ready document resumes right away. Otherwise the activity waits for the visual
            // state with a check, a commit action and a timeout action.
            if (accepted && (forced || wantsVisual)) {
                long timeoutMs = this.timeoutMs;
                Long tokenBoxed = this.tokenBoxed;
                if (interactive) {
                    activity.cancelResumeTimeout();
                    // A successful ready route also clears the resume retry count.
                    activity.resumeAttempts = 0;
                    activity.markRouteInteractive();
                    routeState.postToView(new NativeWebViewAction(activity, routeState, timeoutMs, tokenBoxed, visualKey, route, token, wantsVisual, 1));
                } else {
                    NativeWebViewCheckTask readyCheck = new NativeWebViewCheckTask(activity, routeState, timeoutMs, tokenBoxed, visualKey, 3);
                    NativeWebViewAction commitAction = new NativeWebViewAction(activity, routeState, timeoutMs, tokenBoxed, route, visualKey, token, wantsVisual, 0);
                    NativeWebViewCheckTask timeoutAction = new NativeWebViewCheckTask(activity, routeState, timeoutMs, tokenBoxed, visualKey, 0);
                    activity.requestForegroundVisualState(routeState, readyCheck, "native_route_ready_visual_state_timeout", activity.visualStateTimeoutMs, commitAction, timeoutAction);
                }
            }
            BridgeRequest requestInfo = this.requestInfo;
            String id = requestInfo.id;
            // Response shape: {"accepted": bool, "interactive": bool}. interactive is false
            // whenever accepted is false.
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
        // The cast is unchecked and erased, so the original throwable is thrown unchanged.
        throw (T) thrown;
    }
}
