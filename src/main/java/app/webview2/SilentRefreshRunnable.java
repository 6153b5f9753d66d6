/*
 * Delayed check that decides whether to silently refresh the page. It drops out if a newer page
 * start happened or the activity is not ready. When its target went stale, it rearms on whatever
 * page is now current. It escalates to a forced recovery when the route is not ready, and
 * otherwise rearms on its own target.
 */
package app.webview2;

import android.util.Log;
import android.view.View;

import androidx.lifecycle.Lifecycle;

import im.miyu.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class SilentRefreshRunnable implements Runnable {
    public final MainActivity activity;
    public final long startTime;
    public final NativeWebViewHolder holder;
    public final long generation;
    public final String expectedUrl;
    public final String reason;
    public final int recoveryLimit;

    public SilentRefreshRunnable(MainActivity activity, long startTime, NativeWebViewHolder holder, long generation, String expectedUrl, String reason, int recoveryLimit) {
        this.activity = activity;
        this.startTime = startTime;
        this.holder = holder;
        this.generation = generation;
        this.expectedUrl = expectedUrl;
        this.reason = reason;
        this.recoveryLimit = recoveryLimit;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        long lastStart = activity.lastPageStartMs;
        long scheduledStart = this.startTime;
        // startTime must equal the activity's last page start, since a later start means a newer
        // load superseded this check; it also stops when the activity is marked inactive.
        if (scheduledStart != lastStart || !activity.active) {
            return;
        }
        View errorOverlay = activity.errorOverlay;
        if (errorOverlay == null) {
            Intrinsics.throwUninitializedPropertyAccessException("errorOverlay");
            throw null;
        }
        // No refresh while the error overlay is on screen, or while the activity is below RESUMED,
        // unfocused, finishing or destroyed.
        if (errorOverlay.getVisibility() == View.VISIBLE || activity.getLifecycle().getCurrentState().compareTo(Lifecycle.State.RESUMED) < 0 || !activity.hasWindowFocus() || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        NativeWebViewHolder current = activity.webViewHolder;
        String currentUrl = current != null ? current.currentUrl() : null;
        NativeWebViewHolder holder = this.holder;
        long generation = this.generation;
        String expected = this.expectedUrl;
        String reason = this.reason;
        if (current != holder || activity.activePageToken != generation || !Intrinsics.areEqual(currentUrl, expected)) {
            Log.i("NativeWebView", "Skipping stale silent refresh, reason=" + reason + " expectedGeneration=" + generation + " currentGeneration=" + activity.activePageToken + " expectedUrl=" + expected + " currentUrl=" + currentUrl);
            // With a live holder and a non-blank URL, recovery rearms on that page under the
            // active token; otherwise the attempt is recorded, the error deferred, the activity
            // marked inactive and the startup chain restarted.
            if (current != null && currentUrl != null && !StringsKt.isBlank(currentUrl)) {
                activity.rearmAfterStaleRecovery(current, activity.activePageToken, currentUrl, "silent_refresh_target_changed", true);
                return;
            }
            activity.recordRecoveryAttempt();
            activity.errorDeferred = true;
            activity.active = false;
            activity.restartStartupChain();
            return;
        }
        if (!holder.isRouteReadyForUrl()) {
            // Setting failureCount to recoveryLimit before recovering puts the count at its limit.
            activity.failureCount = this.recoveryLimit;
            activity.recoverForegroundWebView("silent_refresh_after_recovery_error:" + reason, true);
            return;
        }
        activity.rearmAfterStaleRecovery(holder, generation, expected, "silent_refresh_target_became_interactive", true);
    }
}
