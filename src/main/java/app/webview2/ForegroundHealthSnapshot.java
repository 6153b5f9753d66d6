/*
 * Captures one reading of the page's foreground state and derives readiness flags from it once, in
 * the constructor. The reading covers location and route readiness, startup and runtime status,
 * HTML source and version, root element rendering, viewport and visibility. healthy is true only
 * when every gating flag holds: not hidden, current apk HTML, document interactive or complete,
 * non-empty viewport, a root with children and visible content, startup ready, route ready and a
 * document id present. blockReason names the first failing check in a fixed order, and describe
 * gives a one-line log form. Equality, hash and toString cover every constructor input but none of
 * the derived flags, which follow from those inputs.
 */
package app.webview2;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ForegroundHealthSnapshot {
    /**
     * Route readiness requires this to be non-blank, and with readiness support it must equal
     * routeReadyHref exactly.
     */
    public final String href;
    public final String documentId;
    public final String routeReadyHref;
    /**
     * Only matters when routeReadinessSupported is true; then it must be above 0, so 0 or any
     * negative value blocks route readiness.
     */
    public final long routeReadyNonce;
    /**
     * When false, route readiness ignores routeReadyHref and routeReadyNonce and needs only a
     * non-blank href.
     */
    public final boolean routeReadinessSupported;
    /**
     * Only "interactive" and "complete" count as ready; any other value, such as "loading", leaves
     * documentReady false.
     */
    public final String readyState;
    /**
     * "ready" is required for health, and blockReason singles out "error" ahead of every check
     * except hidden.
     */
    public final String startupState;
    /**
     * The watchdog fields are reported by describe and toString but feed none of the derived
     * flags.
     */
    public final boolean startupWatchdogAvailable;
    public final boolean startupWatchdogActive;
    public final long startupWatchdogRemainingMs;
    public final String startupWatchdogPhase;
    /**
     * Compared case-sensitively against "apk"; "APK" is not treated as apk HTML.
     */
    public final String htmlSource;
    public final String htmlVersion;
    /**
     * The only constructor input checked for null; the derived flags compare htmlVersion against
     * it.
     */
    public final String expectedHtmlVersion;
    /**
     * This and the two cleanup fields below are reported only and do not affect health.
     */
    public final String serviceWorkerControllerUrl;
    public final String nativeSwCleanupStatus;
    public final String nativeSwCleanupError;
    /**
     * Must be above 0 for hasRootChildren.
     */
    public final int rootChildren;
    public final boolean rootRendered;
    /**
     * Counts only toward health together with rootRendered; a rendered root with a count of 0 is
     * still blocked.
     */
    public final int rootVisibleContentCount;
    /**
     * The root bounds, display, visibility, opacity and center-hit values are reported only; none
     * of them gates health.
     */
    public final double rootBoundsWidth;
    public final double rootBoundsHeight;
    public final String rootDisplay;
    public final String rootVisibility;
    public final double rootOpacity;
    public final boolean centerHitRootContent;
    public final double viewportWidth;
    public final double viewportHeight;
    /**
     * Only this flag, not rawDocumentHidden, gates health and is the first reason checked by
     * blockReason.
     */
    public final boolean documentHidden;
    /**
     * Reported as rawHidden in describe; it plays no part in any derived flag.
     */
    public final boolean rawDocumentHidden;
    public final String nativeLifecycleState;
    /**
     * Failure reasons, phases and runtime state are carried for reporting and equality only.
     */
    public final String startupFailureReason;
    public final String startupFailurePhase;
    public final String lastStartupFailureReason;
    public final String lastStartupFailurePhase;
    public final String runtimeState;
    public final String runtimeFailureReason;
    public final String lastRuntimeFailureReason;
    /**
     * The derived flags from here down are fixed in the constructor and are not compared by equals
     * or hashed.
     */
    public final boolean documentReady;
    public final boolean hasViewport;
    public final boolean hasRootChildren;
    public final boolean apkHtml;
    public final boolean currentApkHtml;
    public final boolean startupReady;
    public final boolean routeReady;
    /**
     * Mirrors the local blank check the constructor uses for healthy, so the two always agree.
     */
    public final boolean documentIdPresent;
    /**
     * True only when every gating condition holds at once; any single failure makes it false.
     */
    public final boolean healthy;

    public ForegroundHealthSnapshot(String href, String documentId, String routeReadyHref, long routeReadyNonce, boolean routeReadinessSupported, String readyState, String startupState, boolean startupWatchdogAvailable, boolean startupWatchdogActive, long startupWatchdogRemainingMs, String startupWatchdogPhase, String htmlSource, String htmlVersion, String expectedHtmlVersion, String serviceWorkerControllerUrl, String nativeSwCleanupStatus, String nativeSwCleanupError, int rootChildren, boolean rootRendered, int rootVisibleContentCount, double rootBoundsWidth, double rootBoundsHeight, String rootDisplay, String rootVisibility, double rootOpacity, boolean centerHitRootContent, double viewportWidth, double viewportHeight, boolean documentHidden, boolean rawDocumentHidden, String nativeLifecycleState, String startupFailureReason, String startupFailurePhase, String lastStartupFailureReason, String lastStartupFailurePhase, String runtimeState, String runtimeFailureReason, String lastRuntimeFailureReason) {
        // Fails before any field is set. readyState, htmlSource and startupState must also be
        // non-null, because equals is called on each of them below.
        Intrinsics.checkNotNullParameter(expectedHtmlVersion, "expectedHtmlVersion");
        this.href = href;
        this.documentId = documentId;
        this.routeReadyHref = routeReadyHref;
        this.routeReadyNonce = routeReadyNonce;
        this.routeReadinessSupported = routeReadinessSupported;
        this.readyState = readyState;
        this.startupState = startupState;
        this.startupWatchdogAvailable = startupWatchdogAvailable;
        this.startupWatchdogActive = startupWatchdogActive;
        this.startupWatchdogRemainingMs = startupWatchdogRemainingMs;
        this.startupWatchdogPhase = startupWatchdogPhase;
        this.htmlSource = htmlSource;
        this.htmlVersion = htmlVersion;
        this.expectedHtmlVersion = expectedHtmlVersion;
        this.serviceWorkerControllerUrl = serviceWorkerControllerUrl;
        this.nativeSwCleanupStatus = nativeSwCleanupStatus;
        this.nativeSwCleanupError = nativeSwCleanupError;
        this.rootChildren = rootChildren;
        this.rootRendered = rootRendered;
        this.rootVisibleContentCount = rootVisibleContentCount;
        this.rootBoundsWidth = rootBoundsWidth;
        this.rootBoundsHeight = rootBoundsHeight;
        this.rootDisplay = rootDisplay;
        this.rootVisibility = rootVisibility;
        this.rootOpacity = rootOpacity;
        this.centerHitRootContent = centerHitRootContent;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        this.documentHidden = documentHidden;
        this.rawDocumentHidden = rawDocumentHidden;
        this.nativeLifecycleState = nativeLifecycleState;
        this.startupFailureReason = startupFailureReason;
        this.startupFailurePhase = startupFailurePhase;
        this.lastStartupFailureReason = lastStartupFailureReason;
        this.lastStartupFailurePhase = lastStartupFailurePhase;
        this.runtimeState = runtimeState;
        this.runtimeFailureReason = runtimeFailureReason;
        this.lastRuntimeFailureReason = lastRuntimeFailureReason;
        // For example, readyState "loading" gives false, while "complete" gives true.
        this.documentReady = readyState.equals("interactive") || readyState.equals("complete");
        // Both dimensions must be strictly positive, so a 390x0 viewport counts as missing.
        this.hasViewport = viewportWidth > 0.0d && viewportHeight > 0.0d;
        this.hasRootChildren = rootChildren > 0;
        // Kept local and not stored, so blockReason re-tests rootRendered and
        // rootVisibleContentCount separately to name which part failed.
        boolean rootContentVisible = rootRendered && rootVisibleContentCount > 0;
        this.apkHtml = htmlSource.equals("apk");
        // This needs htmlSource to be exactly "apk", htmlVersion not matching StringsKt.isBlank, and
        // htmlVersion equal to expectedHtmlVersion. An apk page with any other version counts as
        // stale.
        this.currentApkHtml = this.apkHtml && !StringsKt.isBlank(htmlVersion) && htmlVersion.equals(expectedHtmlVersion);
        // Only the exact string "ready" counts; "error" and every other value leave this false.
        this.startupReady = startupState.equals("ready");
        // Without route readiness support, any href that does not match StringsKt.isBlank is enough. With
        // support, the nonce must be positive and routeReadyHref must equal href exactly, so nonce
        // 0 with identical hrefs is still not ready.
        this.routeReady = !StringsKt.isBlank(href) && (!routeReadinessSupported || (routeReadyNonce > 0L && routeReadyHref.equals(href)));
        // Computed once and reused, so documentIdPresent and healthy cannot disagree.
        boolean documentIdBlank = StringsKt.isBlank(documentId);
        this.documentIdPresent = !documentIdBlank;
        // Example: a snapshot that is visible and has current apk HTML, readyState "complete", a
        // 390x844 viewport, 2 root children, a rendered root with 1 visible item, startupState
        // "ready", a ready route and a non-blank id is healthy. The same snapshot with
        // documentHidden true is not.
        this.healthy = !documentHidden && this.currentApkHtml && this.documentReady && this.hasViewport && this.hasRootChildren && this.startupReady && this.routeReady && !documentIdBlank && rootContentVisible;
    }

    /**
     * Builds the log line. It shows documentIdPresent rather than the id itself, uses the labels
     * hidden and rawHidden, and prints bounds and viewport as WxH. Derived flags other than
     * documentIdPresent are left out.
     */
    public final String describe() {
        return "href=" + this.href + " routeReadyHref=" + this.routeReadyHref + " routeReadyNonce=" + this.routeReadyNonce + " routeReadinessSupported=" + this.routeReadinessSupported + " documentIdPresent=" + this.documentIdPresent + " htmlSource=" + this.htmlSource + " htmlVersion=" + this.htmlVersion + " expectedHtmlVersion=" + this.expectedHtmlVersion + " startupState=" + this.startupState + " startupWatchdogAvailable=" + this.startupWatchdogAvailable + " startupWatchdogActive=" + this.startupWatchdogActive + " startupWatchdogRemainingMs=" + this.startupWatchdogRemainingMs + " startupWatchdogPhase=" + this.startupWatchdogPhase + " serviceWorkerControllerUrl=" + this.serviceWorkerControllerUrl + " nativeSwCleanupStatus=" + this.nativeSwCleanupStatus + " nativeSwCleanupError=" + this.nativeSwCleanupError + " startupFailureReason=" + this.startupFailureReason + " startupFailurePhase=" + this.startupFailurePhase + " lastStartupFailureReason=" + this.lastStartupFailureReason + " lastStartupFailurePhase=" + this.lastStartupFailurePhase + " runtimeState=" + this.runtimeState + " runtimeFailureReason=" + this.runtimeFailureReason + " lastRuntimeFailureReason=" + this.lastRuntimeFailureReason + " readyState=" + this.readyState + " hidden=" + this.documentHidden + " rawHidden=" + this.rawDocumentHidden + " nativeLifecycleState=" + this.nativeLifecycleState + " rootChildren=" + this.rootChildren + " rootRendered=" + this.rootRendered + " rootVisibleContentCount=" + this.rootVisibleContentCount + " rootBounds=" + this.rootBoundsWidth + "x" + this.rootBoundsHeight + " rootDisplay=" + this.rootDisplay + " rootVisibility=" + this.rootVisibility + " rootOpacity=" + this.rootOpacity + " centerHitRootContent=" + this.centerHitRootContent + " viewport=" + this.viewportWidth + "x" + this.viewportHeight;
    }

    /**
     * Returns the first failing check, so when several fail only the earliest is named. Hidden
     * outranks a startup "error", which outranks the HTML checks.
     */
    public final String blockReason() {
        if (this.documentHidden) {
            return "document_hidden";
        }
        // Example: a visible snapshot with current apk HTML, readyState "complete", a 390x844
        // viewport, 2 children, a rendered root with 1 visible item and startupState "loading"
        // yields "startup_not_ready". A snapshot with every check passing reaches "unknown", and a
        // negative visible count gives "root_content_not_visible".
        return Intrinsics.areEqual(this.startupState, "error") ? "startup_error" : !this.apkHtml ? "non_apk_html" : !this.currentApkHtml ? "stale_apk_html" : !this.documentReady ? "document_not_ready" : !this.hasViewport ? "missing_viewport" : !this.hasRootChildren ? "empty_root" : !this.rootRendered ? "root_not_rendered" : this.rootVisibleContentCount <= 0 ? "root_content_not_visible" : !this.startupReady ? "startup_not_ready" : !this.routeReady ? "route_not_ready" : !this.documentIdPresent ? "missing_document_id" : "unknown";
    }

    /**
     * Compares every constructor input; strings and other references go through
     * Intrinsics.areEqual, so two nulls are equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ForegroundHealthSnapshot)) {
            return false;
        }
        ForegroundHealthSnapshot other = (ForegroundHealthSnapshot) obj;
        if (!Intrinsics.areEqual(this.href, other.href)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.documentId, other.documentId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.routeReadyHref, other.routeReadyHref)) {
            return false;
        }
        if (this.routeReadyNonce != other.routeReadyNonce) {
            return false;
        }
        if (this.routeReadinessSupported != other.routeReadinessSupported) {
            return false;
        }
        if (!Intrinsics.areEqual(this.readyState, other.readyState)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.startupState, other.startupState)) {
            return false;
        }
        if (this.startupWatchdogAvailable != other.startupWatchdogAvailable) {
            return false;
        }
        if (this.startupWatchdogActive != other.startupWatchdogActive) {
            return false;
        }
        if (this.startupWatchdogRemainingMs != other.startupWatchdogRemainingMs) {
            return false;
        }
        if (!Intrinsics.areEqual(this.startupWatchdogPhase, other.startupWatchdogPhase)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.htmlSource, other.htmlSource)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.htmlVersion, other.htmlVersion)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.expectedHtmlVersion, other.expectedHtmlVersion)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.serviceWorkerControllerUrl, other.serviceWorkerControllerUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.nativeSwCleanupStatus, other.nativeSwCleanupStatus)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.nativeSwCleanupError, other.nativeSwCleanupError)) {
            return false;
        }
        if (this.rootChildren != other.rootChildren) {
            return false;
        }
        if (this.rootRendered != other.rootRendered) {
            return false;
        }
        if (this.rootVisibleContentCount != other.rootVisibleContentCount) {
            return false;
        }
        // Double.compare treats NaN as equal to NaN but 0.0 as different from -0.0, unlike the ==
        // operator.
        if (Double.compare(this.rootBoundsWidth, other.rootBoundsWidth) != 0) {
            return false;
        }
        if (Double.compare(this.rootBoundsHeight, other.rootBoundsHeight) != 0) {
            return false;
        }
        if (!Intrinsics.areEqual(this.rootDisplay, other.rootDisplay)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.rootVisibility, other.rootVisibility)) {
            return false;
        }
        if (Double.compare(this.rootOpacity, other.rootOpacity) != 0) {
            return false;
        }
        if (this.centerHitRootContent != other.centerHitRootContent) {
            return false;
        }
        if (Double.compare(this.viewportWidth, other.viewportWidth) != 0) {
            return false;
        }
        if (Double.compare(this.viewportHeight, other.viewportHeight) != 0) {
            return false;
        }
        if (this.documentHidden != other.documentHidden) {
            return false;
        }
        if (this.rawDocumentHidden != other.rawDocumentHidden) {
            return false;
        }
        if (!Intrinsics.areEqual(this.nativeLifecycleState, other.nativeLifecycleState)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.startupFailureReason, other.startupFailureReason)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.startupFailurePhase, other.startupFailurePhase)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.lastStartupFailureReason, other.lastStartupFailureReason)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.lastStartupFailurePhase, other.lastStartupFailurePhase)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.runtimeState, other.runtimeState)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.runtimeFailureReason, other.runtimeFailureReason)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.lastRuntimeFailureReason, other.lastRuntimeFailureReason)) {
            return false;
        }
        return true;
    }

    /**
     * Double.hashCode hashes the same bit pattern that Double.compare uses for equality, so
     * snapshots that are equal under equals hash alike. Each string is folded in through
     * ReasonFormatter.combineHash.
     */
    @Override
    public final int hashCode() {
        // Folds every reported value with multiplier 31 in declaration order, over the same fields
        // equals compares, so a field added to one must be added to the other. href is
        // dereferenced directly (the constructor already rejects a null href); a null
        // lastRuntimeFailureReason contributes 0.
        return (this.lastRuntimeFailureReason == null ? 0 : this.lastRuntimeFailureReason.hashCode()) + ReasonFormatter.combineHash(this.runtimeFailureReason, ReasonFormatter.combineHash(this.runtimeState, ReasonFormatter.combineHash(this.lastStartupFailurePhase, ReasonFormatter.combineHash(this.lastStartupFailureReason, ReasonFormatter.combineHash(this.startupFailurePhase, ReasonFormatter.combineHash(this.startupFailureReason, ReasonFormatter.combineHash(this.nativeLifecycleState,
                (Boolean.hashCode(this.rawDocumentHidden) + (Boolean.hashCode(this.documentHidden) + (Double.hashCode(this.viewportHeight) + (Double.hashCode(this.viewportWidth) + (Boolean.hashCode(this.centerHitRootContent) + (Double.hashCode(this.rootOpacity)
                + ReasonFormatter.combineHash(this.rootVisibility, ReasonFormatter.combineHash(this.rootDisplay,
                (Double.hashCode(this.rootBoundsHeight) + (Double.hashCode(this.rootBoundsWidth) + (Integer.hashCode(this.rootVisibleContentCount) + (Boolean.hashCode(this.rootRendered) + (Integer.hashCode(this.rootChildren)
                + ReasonFormatter.combineHash(this.nativeSwCleanupError, ReasonFormatter.combineHash(this.nativeSwCleanupStatus, ReasonFormatter.combineHash(this.serviceWorkerControllerUrl, ReasonFormatter.combineHash(this.expectedHtmlVersion, ReasonFormatter.combineHash(this.htmlVersion, ReasonFormatter.combineHash(this.htmlSource, ReasonFormatter.combineHash(this.startupWatchdogPhase,
                (Long.hashCode(this.startupWatchdogRemainingMs) + (Boolean.hashCode(this.startupWatchdogActive) + (Boolean.hashCode(this.startupWatchdogAvailable)
                + ReasonFormatter.combineHash(this.startupState, ReasonFormatter.combineHash(this.readyState,
                (Boolean.hashCode(this.routeReadinessSupported) + (Long.hashCode(this.routeReadyNonce)
                + ReasonFormatter.combineHash(this.routeReadyHref, ReasonFormatter.combineHash(this.documentId, this.href.hashCode() * 31, 31), 31)) * 31) * 31,
                31), 31)) * 31) * 31) * 31,
                31), 31), 31), 31), 31), 31), 31)) * 31) * 31) * 31) * 31) * 31,
                31), 31)) * 31) * 31) * 31) * 31) * 31) * 31,
                31), 31), 31), 31), 31), 31), 31);
    }

    /**
     * Unlike describe, lists every constructor input under its field name, including the
     * documentId value.
     */
    @Override
    public final String toString() {
        return "ForegroundHealthSnapshot(href=" + this.href + ", documentId=" + this.documentId + ", routeReadyHref=" + this.routeReadyHref + ", routeReadyNonce=" + this.routeReadyNonce + ", routeReadinessSupported=" + this.routeReadinessSupported + ", readyState=" + this.readyState + ", startupState=" + this.startupState + ", startupWatchdogAvailable=" + this.startupWatchdogAvailable + ", startupWatchdogActive=" + this.startupWatchdogActive + ", startupWatchdogRemainingMs=" + this.startupWatchdogRemainingMs + ", startupWatchdogPhase=" + this.startupWatchdogPhase + ", htmlSource=" + this.htmlSource + ", htmlVersion=" + this.htmlVersion + ", expectedHtmlVersion=" + this.expectedHtmlVersion + ", serviceWorkerControllerUrl=" + this.serviceWorkerControllerUrl + ", nativeSwCleanupStatus=" + this.nativeSwCleanupStatus + ", nativeSwCleanupError=" + this.nativeSwCleanupError + ", rootChildren=" + this.rootChildren + ", rootRendered=" + this.rootRendered + ", rootVisibleContentCount=" + this.rootVisibleContentCount + ", rootBoundsWidth=" + this.rootBoundsWidth + ", rootBoundsHeight=" + this.rootBoundsHeight + ", rootDisplay=" + this.rootDisplay + ", rootVisibility=" + this.rootVisibility + ", rootOpacity=" + this.rootOpacity + ", centerHitRootContent=" + this.centerHitRootContent + ", viewportWidth=" + this.viewportWidth + ", viewportHeight=" + this.viewportHeight + ", documentHidden=" + this.documentHidden + ", rawDocumentHidden=" + this.rawDocumentHidden + ", nativeLifecycleState=" + this.nativeLifecycleState + ", startupFailureReason=" + this.startupFailureReason + ", startupFailurePhase=" + this.startupFailurePhase + ", lastStartupFailureReason=" + this.lastStartupFailureReason + ", lastStartupFailurePhase=" + this.lastStartupFailurePhase + ", runtimeState=" + this.runtimeState + ", runtimeFailureReason=" + this.runtimeFailureReason + ", lastRuntimeFailureReason=" + this.lastRuntimeFailureReason + ")";
    }
}
