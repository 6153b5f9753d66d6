/*
 * Wraps one action against a MainActivity as a no-argument function, with the action chosen by a
 * kind fixed at construction. Each invoke runs the matching branch and returns whatever that call
 * yields, such as a system service, or Unit. The branches cover clearing failure counters and
 * restarting startup, retrying or resuming the page, starting a kernel install or switching back
 * to the system WebView, restarting the whole app, and opening a URL externally. Any kind that is
 * not matched falls through to resumeOrReloadWebView.
 */
package app.webview2

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.os.Vibrator
import session.SessionHelper
import im.miyu.app.MainActivity
import kotlin.Function0

class MainActivityCommand(
    val activity: MainActivity,
    val kind: Int,
) : Function0<Any?> {
    override fun invoke(): Any? = when (kind) {
        0 -> {
            // Cancels any pending reset task and zeroes the renderer loss window and every failure
            // counter before clearing the overlay and restarting startup, so the restarted chain
            // begins with clean counts.
            activity.cancelRendererResetTask()
            activity.rendererLossWindowStartMs = 0L
            activity.rendererLossCount = 0
            activity.rendererCrashCount = 0
            activity.failureCount = 0
            activity.resetErrorOverlay()
            activity.restartStartupChain()
        }

        1 -> activity.retryLoad()
        2 -> SessionHelper.create(activity)
        3 -> activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The as? cast yields null instead of throwing when no Vibrator comes back, unlike the
        // clipboard branch above, which casts strictly.
        4 -> activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        5 -> activity.retryLoad()
        6 -> {
            // 获取启动 Intent
            val mainIntent = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
            mainIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

            // Without a launch intent nothing can be scheduled, so the app only finishes its task
            // stack and posts the startup runnable with argument 0 straight away.
            if (mainIntent == null) {
                activity.finishAffinity()
                activity.mainHandler.post(NativeStartupRunnable(0))
            } else {
                // FLAG_CANCEL_CURRENT cancels any earlier pending intent matching this request
                // code and intent before creating this one; FLAG_IMMUTABLE is required for pending
                // intents on newer Android versions.
                val pendingIntent = PendingIntent.getActivity(
                    activity,
                    1001,
                    mainIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as? AlarmManager

                if (alarmManager != null) {
                    // Fires 300 ms from now, measured on the elapsed-realtime clock, and may run
                    // even while the device is idle.
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + 300,
                        pendingIntent
                    )
                } else {
                    // Without an alarm service, the launch intent is started directly instead of
                    // after the delay.
                    activity.startActivity(mainIntent)
                }

                activity.finishAffinity()

                // Posts the startup runnable with argument 1 to run 120 ms later, after
                // finishAffinity has been requested.
                activity.mainHandler.postDelayed(
                    NativeStartupRunnable(1),
                    120L,
                )
            }
            // Returns Unit so this branch yields the same value whichever path ran.
            Unit
        }
        7 -> activity.resumeOrReloadWebView()
        8 -> activity.startKernelInstall(activity.errorUrl, false)
        9 -> {
            // Increments first and then reads back the new value, so the background task receives
            // this invocation's epoch even if kernelEpoch changes again before the task runs.
            activity.kernelEpoch += 1L
            val epoch = activity.kernelEpoch
            // Shows a status message with no recovery action and refreshes the panel before the
            // background work is queued.
            activity.kernelUpdateEvaluation =
                ErrorOverlayKernelUpdateEvaluation("\u6b63\u5728\u5207\u56de\u7cfb\u7edf WebView...", RecoveryAction.NONE, null)
            activity.refreshErrorPanel()
            activity.backgroundExecutor.execute(
                PauseTimeoutTask(
                    activity,
                    epoch,
                    1,
                )
            )
        }

        10 -> {
            activity.logEvent("manual_page_retry")
            activity.resetErrorOverlay()
            activity.prepareReload()
            val container = activity.webViewHolder
            if (activity.active && container != null) {
                val currentUrl = container.currentUrl()
                // A missing, blank or about:blank URL counts as having no page to reload, so a URL
                // is loaded instead.
                if (currentUrl != null && !currentUrl.isBlank() && currentUrl != "about:blank") {
                    container.reset(true)
                    container.host.webView.reload()
                } else {
                    // Prefer the restored URL, otherwise the default start page
                    val fallbackUrl = activity.restoredWebViewUrl
                    val targetUrl = if (fallbackUrl != null && !fallbackUrl.isBlank()) {
                        fallbackUrl
                    } else {
                        AppUrls.defaultUrl(activity)
                    }
                    container.loadUrl(targetUrl)
                }
                // The container is rebound after both the reload path and the load path.
                activity.bindWebContainer(container)
            } else {
                // With no active container, the reload is marked as pending and the startup chain
                // is restarted instead.
                activity.active = false
                activity.pendingReload = true
                activity.restartStartupChain()
            }
        }
        11 -> {
            // Restarts startup only when the activity is not already active; otherwise this branch
            // does nothing.
            if (!activity.active) {
                activity.restartStartupChain()
            }
            Unit
        }
        12 -> {
            val holder = activity.webViewHolder
            val currentUrl = holder?.currentUrl()
            val fallbackUrl = activity.restoredWebViewUrl
            // Precedence is the restored URL, then the current page, then a fixed fallback; a null
            // holder leaves currentUrl null, so that case falls through.
            val targetUri = when {
                !fallbackUrl.isNullOrBlank() -> Uri.parse(fallbackUrl)
                !currentUrl.isNullOrBlank() -> Uri.parse(currentUrl)
                else -> Uri.parse("https://main.example")
            }
            activity.openExternalUri(targetUri)
        }
        else -> activity.resumeOrReloadWebView()
    }
}
