/*
 * Runs one of three jobs on a thread or handler that the caller chooses, picked by kind, each tied
 * to the generation value it was created with. Kind 0 gathers WebView provider info, the
 * compat-kernel flag and the kernel status, then posts an UpgradePromptTask with the token and URL
 * to mainHandler. Kind 1 is a main-frame commit deadline: it acts only while the same page token
 * is still active and the same URL has not yet become ready. Every other kind, including the 2 set
 * by the evaluation constructor, applies an APK update evaluation only to the failure whose time
 * matches the token.
 */
package app.webview2;

import android.app.Application;
import android.util.Log;
import android.view.View;

import androidx.lifecycle.Lifecycle;

import im.miyu.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import session.SessionHelper;

public final class GenerationGuardedTask implements Runnable {

    /**
     * Selects the branch in run; 0 and 1 have their own cases, and any other value takes the
     * default branch.
     */
    public final int kind;
    public final long generation;
    public final MainActivity activity;
    /**
     * Holds a String URL from the four-argument constructor or an ErrorOverlayApkUpdateEvaluation
     * from the three-argument one; the casts in run depend on that pairing.
     */
    public final Object payload;

    @Override
    public void run() {
        long token = this.generation;
        MainActivity activity = this.activity;
        Object payload = this.payload;
        switch (this.kind) {
            case 0:
                NativeWebViewProviderInfo providerInfo = activity.webViewProviderInfo;
                if (providerInfo == null) {
                    // Used when the activity has not cached provider info.
                    providerInfo = SessionHelper.resolveProviderInfo(activity);
                }

                Application application = activity.getApplication();
                Intrinsics.checkNotNullExpressionValue(application, "getApplication(...)");
                boolean compatMode = WebViewKernelManager.isCompatKernelForced(application);

                application = activity.getApplication();
                Intrinsics.checkNotNullExpressionValue(application, "getApplication(...)");
                KernelPrepareResult status = WebViewKernelManager.resolveStatus(application, activity.forceKernelUpdate);

                // post the result back onto the main handler
                activity.mainHandler.post(new UpgradePromptTask(token, activity, status, providerInfo, compatMode, (String) payload));
                break;
            case 1:
                // Stale-task guard: if the page token was 5 when this task was posted but a reload
                // has since made it 6, nothing happens; a finishing or destroyed activity is also
                // skipped.
                if (activity.activePageToken == token && !activity.isFinishing() && !activity.isDestroyed()) {
                    View overlay = activity.errorOverlay;
                    if (overlay == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("errorOverlay");
                        return;
                    }
                    boolean overlayActive = overlay.getVisibility() == View.VISIBLE;
                    // A visible error overlay means an error is already being shown, so the
                    // deadline does nothing.
                    if (!overlayActive) {
                        NativeWebViewHolder holder = activity.webViewHolder;
                        if (holder != null) {
                            String currentUrl = holder.currentUrl();
                            String expectedUrl = (String) payload;
                            // Fires only when the holder is still on the expected URL but is not
                            // ready for the current generation, meaning the main frame has not
                            // committed in time.
                            if (Intrinsics.areEqual(currentUrl, expectedUrl) && !holder.isReadyForCurrentGeneration()) {
                                String sanitized = MainActivity.sanitizeUrl(expectedUrl);
                                // The raw URL is logged when sanitizing returns null.
                                String urlLabel = sanitized != null ? sanitized : expectedUrl;

                                Log.e("NativeWebView", "Main frame commit deadline reached, generation=" + token + " url=" + urlLabel);
                                // Counts as foreground only when the lifecycle is at least RESUMED
                                // and the window also has focus.
                                boolean foreground = activity.getLifecycle().getCurrentState().compareTo(Lifecycle.State.RESUMED) >= 0 && activity.hasWindowFocus();
                                if (foreground) {
                                    activity.recoverForegroundWebView("main_frame_commit_timeout", true);
                                } else {
                                    // Outside the foreground, recovery is only flagged as deferred
                                    // instead of being run now.
                                    activity.errorDeferred = true;
                                }
                            }
                        }
                    }
                }
                break;
            default:
                // firstFailureTime serves as the token here, so an evaluation from an earlier
                // failure is ignored.
                if (token == activity.firstFailureTime) {
                    View overlay = activity.errorOverlay;
                    if (overlay == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("errorOverlay");
                        return;
                    }
                    // The evaluation is dropped if the overlay has since been hidden.
                    if (overlay.getVisibility() == View.VISIBLE) {
                        activity.apkUpdateEvaluation = (ErrorOverlayApkUpdateEvaluation) payload;
                        activity.refreshErrorPanel();
                    }
                }
                break;
        }
    }

    public GenerationGuardedTask(long generation, MainActivity activity, ErrorOverlayApkUpdateEvaluation apkUpdateEvaluation) {
        this.kind = 2;
        this.generation = generation;
        this.activity = activity;
        this.payload = apkUpdateEvaluation;
    }

    /**
     * The URL payload is read by kinds 0 and 1.
     */
    public GenerationGuardedTask(MainActivity activity, long generation, String url, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.generation = generation;
        this.payload = url;
    }
}
