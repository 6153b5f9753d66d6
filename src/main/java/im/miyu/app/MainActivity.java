/*
 * Keeps the app's web page usable in a pooled WebView across the Android lifecycle. It starts the
 * page once the WebView kernel is resolved and re-checks it after each return to the foreground.
 * When the page is broken it reloads it or swaps in a new WebView, and it falls back to a native
 * error overlay with APK-update and kernel sections. The helper classes of app.webview2 hold a
 * reference to this activity and read and write its public fields directly, so those fields are
 * shared state that both sides must keep consistent. Page work runs on mainHandler, while manifest
 * fetches, APK checks and kernel preparations run one at a time on backgroundExecutor and report
 * back through callbacks. Every delayed step carries the token, page token and holder it was
 * created for, and gives up once any of them has moved on.
 */
package im.miyu.app;

import android.Manifest;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import app.bridge.BridgeSender;
import app.common.FileChooserCallbackHolder;
import app.session.WebViewEnvironment;
import app.webview2.DocumentReadyAction;
import app.webview2.ActivityReadyCheck;
import app.webview2.ActivityResultHandler;
import app.webview2.MainActivityCommand;
import app.webview2.GenerationGuardedTask;
import app.webview2.AppUrls;
import app.webview2.BackNavigationCallback;
import app.webview2.BridgeRequest;
import app.webview2.CallbackTimeout;
import app.webview2.ErrorOverlayClickListener;
import app.webview2.ConditionalResultHandler;
import app.webview2.DeferredAction;
import app.webview2.ErrorOverlayApkUpdateEvaluation;
import app.webview2.ErrorOverlayCallback;
import app.webview2.ErrorOverlayKernelUpdateEvaluation;
import app.webview2.ForegroundHealthSnapshot;
import app.webview2.ForegroundReadyCheck;
import app.webview2.ForegroundResumeAction;
import app.webview2.ImageViewStyler;
import app.webview2.InsetsSnapshot;
import app.webview2.KernelPrepareResult;
import app.webview2.KernelProgressState;
import app.webview2.KernelProgressPoller;
import app.webview2.KernelSwitchListener;
import app.webview2.ErrorOverlayUpdateKind;
import app.webview2.MainActivityClickListener;
import app.webview2.MainActivityUiRunnable;
import app.webview2.ErrorOverlayUpdateTask;
import app.webview2.ManifestFetchTask;
import app.webview2.MappingFunction;
import app.webview2.NativeRouteReadyCallback;
import app.webview2.NativeWebViewPageClient;
import app.webview2.NativeWebViewHolder;
import app.webview2.NativeWebViewPool;
import app.webview2.NativeWebViewProviderInfo;
import app.webview2.NativeWebViewStartupCallback;
import app.webview2.NativeWebViewTask;
import app.webview2.NavigationTask;
import app.webview2.PendingImageRequest;
import app.webview2.PendingLaunchRunnable;
import app.webview2.PendingMainFrameError;
import app.webview2.PendingSaveTextRequest;
import app.webview2.PendingWebViewPause;
import app.webview2.PrepareKernelTask;
import app.webview2.ProbeTimeoutRunnable;
import app.webview2.RecoveryAction;
import app.webview2.RecoveryRetryTask;
import app.webview2.PauseTimeoutTask;
import app.webview2.RendererRecoveryResetTask;
import app.webview2.RequestCounter;
import app.webview2.ResumeProbeCallback;
import app.webview2.SilentRefreshRunnable;
import app.webview2.StartupCallback;
import app.webview2.TimeoutFinishCallback;
import app.webview2.ValueCallbackAdapter;
import app.webview2.VisibleStateCallback;
import app.webview2.VisualStateListener;
import app.webview2.VisualStateTimeoutAction;
import app.webview2.WebViewKernelManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The app's only screen: one WebView (held by a NativeWebViewHolder from NativeWebViewPool) in
 * rootContainer, with an error overlay on top of it.
 *
 * <p>Start-up: onResume calls restartStartupChain, which registers a NativeWebViewStartupCallback
 * with the kernel manager. Once the kernel is resolved, CallbackQueue runs StartupLoadCallback, which
 * acquires the holder, attaches it and loads the bootstrap page for the default URL or the deep
 * link. From then on NativeWebViewPageClient and the helper classes of app.webview2 report page
 * starts, commits, errors and renderer loss back here.
 *
 * <p>Tokens: activePageToken advances on every main-frame page start; foregroundToken advances on
 * every resume check and every recovery round, so a check or a round that has been superseded
 * stops at its next step (isCurrentPageToken / isRecoveryCurrent).
 */
public class MainActivity extends ComponentActivity {
    private static final String TAG = "NativeWebView";
    /**
     * Bundle key for the page URL kept across process death. onSaveInstanceState writes it and
     * onCreate reads it back into restoredWebViewUrl, where a blank value counts as absent.
     */
    private static final String STATE_WEBVIEW_URL = "restoredWebViewUrl";

    /** Foreground recoveries before the overlay is shown instead (failureCount). */
    private static final int FOREGROUND_RECOVERY_LIMIT = 2;
    /** Readiness re-checks (retryLoad) before the page is recovered. */
    private static final int MAX_RESUME_ATTEMPTS = 3;
    /** The WebView is paused this long after the activity left the foreground. */
    private static final long PAUSE_TIMEOUT_MS = 3000L;
    /** Wait after a main-frame error before the silent refresh check runs. */
    private static final long SILENT_REFRESH_DELAY_MS = 1500L;
    /** Base delay of a readiness re-check; it grows with resumeAttempts. */
    private static final long RESUME_RETRY_DELAY_MS = 1000L;
    /** Wait after a recovery reload before the round is verified. */
    private static final long RECOVERY_SETTLE_MS = 4000L;
    /** Poll interval while a recovered page is inside one of its wait windows. */
    private static final long POST_RECOVERY_POLL_MS = 1000L;
    /** Grace added to the page's own startup watchdog deadline. */
    private static final long WATCHDOG_GRACE_MS = 250L;
    /** The page gets this long to answer the back script before native history is used. */
    private static final long BACK_SCRIPT_TIMEOUT_MS = 600L;
    /** Delay between answering system.restartApp and restarting. */
    private static final long RESTART_DELAY_MS = 150L;
    /** System WebView majors below this cannot run the page; the kernel overlay is offered. */
    private static final int MIN_SUPPORTED_WEBVIEW_MAJOR = 70;
    /**
     * Connect timeout of each manifest source in fetchManifest. A source that does not connect
     * within 5 s fails with an IOException, and the loop moves on to the next source.
     */
    private static final int MANIFEST_CONNECT_TIMEOUT_MS = 5000;
    /**
     * Applies to each blocking read on a manifest connection, not to the whole body, so a slow but
     * steady answer can take longer than 8 s in total.
     */
    private static final int MANIFEST_READ_TIMEOUT_MS = 8000;
    /**
     * Cap on a manifest body: 1024 * 1024 = 1,048,576 bytes. readLimited throws as soon as the
     * running total passes it, before the chunk that crossed the cap is buffered.
     */
    private static final int MAX_MANIFEST_BYTES = 1024 * 1024;
    /** Path of the APK update manifest on the app hosts (AppUrls.buildCandidateUrls). */
    private static final String APK_MANIFEST_PATH = "/apk/android/manifest.json";
    /**
     * Channel names handed to PrepareKernelTask to tell which path asked for a kernel preparation:
     * the overlay's install action, the start-up prompt, or the system.prepareCompatibleKernel
     * bridge message.
     */
    private static final String KERNEL_CHANNEL_OVERLAY = "error_overlay";
    private static final String KERNEL_CHANNEL_STARTUP = "startup_prompt";
    private static final String KERNEL_CHANNEL_BRIDGE = "bridge";
    /**
     * Quality used by system.pickImage when the payload has none. handlePickImage clamps any value
     * into 0..100 before storing it in the pending request.
     */
    private static final int DEFAULT_IMAGE_QUALITY = 85;
    /**
     * Vibration length used when system.vibrate sends no durationMs. vibrate clamps every length
     * into 1..1000 ms.
     */
    private static final long DEFAULT_VIBRATE_MS = 30L;
    /**
     * Opaque ARGB colours (alpha 0xFF) of the overlay's main text and of its secondary lines: URL,
     * details and kernel progress.
     */
    private static final int TEXT_COLOR = 0xFF18181B;
    private static final int SECONDARY_TEXT_COLOR = 0xFF52525B;

    /** Bridge message types (see handleBridgeMessage). */
    public static final String BRIDGE_OPEN_URL = "system.openUrl";
    /**
     * These are public so helper classes can compare message types. Each value is also a case
     * label of the switch in handleBridgeMessage, so it must stay a compile-time constant string.
     */
    public static final String BRIDGE_ROUTE_READY = "system.routeReady";
    public static final String BRIDGE_FETCH_MANIFEST = "system.fetchManifest";
    public static final String BRIDGE_PICK_IMAGE = "system.pickImage";
    public static final String BRIDGE_SAVE_TEXT = "system.saveText";
    public static final String BRIDGE_PREPARE_KERNEL = "system.prepareCompatibleKernel";
    public static final String BRIDGE_COPY_TEXT = "system.copyText";
    public static final String BRIDGE_VIBRATE = "system.vibrate";
    public static final String BRIDGE_RESTART_APP = "system.restartApp";

    // ---- timings and limits read by the helpers ----
    /** JS health-probe timeout. */
    public final long healthProbeTimeoutMs = 3000L;
    /** Visual-state wait of the resume / recovery / page-finished checks. */
    public final long visualStateWaitMs = 1500L;
    /** Visual-state wait of a route-ready bridge request. */
    public final long visualStateTimeoutMs = 1500L;
    /** A stable page resets the renderer-loss counters after this long. */
    public final long rendererResetDelayMs = 10000L;
    /** Main-frame commit deadline after a page start. */
    public final long commitTimeoutMs = 15000L;
    /** First-frame wait of a resume check. */
    public final long firstLoadTimeoutMs = 1500L;
    /** Delay before the next recovery attempt. */
    public final long recoveryRetryDelayMs = 1000L;
    /** Window in which a recovered document may still be hidden. */
    public final long hiddenDocumentWindowMs = 5000L;
    /** Window for the page's runtime recovery or a not-ready page after a recovery. */
    public final long recoveryWaitWindowMs = 10000L;
    /** Renderer-loss counting window. */
    public final long rendererLossWindowMs = 60000L;
    /** Minimum interval between intermediate insets pushes during an IME animation. */
    public final long insetsCommitIntervalMs = 50L;
    /** Recovery attempts per round. */
    public final int maxAttempts = 3;
    /** Renderer crashes allowed inside one window. */
    public final int maxRendererCrashes = 2;
    /** Renderer losses allowed inside one window. */
    public final int maxRendererLosses = 3;

    // ---- shared state read and written by the helpers ----
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker with an unbounded queue. Manifest fetches, APK update checks and kernel
     * preparations submitted here therefore run one after another in submission order, never in
     * parallel, and a long fetch delays any kernel preparation queued behind it.
     */
    public final ExecutorService backgroundExecutor = newBackgroundExecutor();
    /** The holder on screen. */
    public NativeWebViewHolder webViewHolder;
    /**
     * Cached version info of the WebView provider. showKernelStartupPrompt sets it when it is
     * given one; otherwise checkLegacyWebViewVersion reads it once from WebViewEnvironment.
     */
    public NativeWebViewProviderInfo webViewProviderInfo;
    /** A holder is attached and live. */
    public boolean active;
    /**
     * Compared against the page token a callback captured (isCurrentPageToken, deferred errors,
     * pending pauses, renderer resets). A mismatch means the callback concerns a page that is no
     * longer loaded.
     */
    public long activePageToken;
    /**
     * Uptime of the last main-frame start. resetForNewPage keeps it strictly increasing, so it
     * serves as a unique stamp of one page start, which SilentRefreshRunnable receives.
     */
    public long lastPageStartMs;
    /** +1 on every main-frame page start and renderer loss. */
    public long pageChangeCount;
    public boolean pendingRecreate;
    public boolean pendingReload;
    /**
     * Set when a failure or check could not be acted on outside the interactive foreground
     * (retryLoad, runForegroundRecovery, handleMainFrameError, verifyRecoveryResult).
     * onForegroundSettled turns it into one fresh resume check, and resumeWebPage clears it when
     * the page resumes while interactive.
     */
    public boolean errorDeferred;
    /**
     * A main-frame error seen while not interactive, stamped with the page token and the holder.
     * onForegroundSettled replays it only if both still match; acceptDocumentReady, recoveries,
     * manual reloads and re-arms drop it.
     */
    public PendingMainFrameError deferredError;
    /**
     * Counts foreground recoveries since the page last became interactive.
     * recoverForegroundWebView increments it while it is at most FOREGROUND_RECOVERY_LIMIT, so
     * from 0 there are three recoveries (0→1, 1→2, 2→3) before the fourth failure shows the
     * overlay. handleMainFrameError stops silent refreshes once it reaches the limit.
     */
    public int failureCount;
    /**
     * Counts readiness re-checks of the current page. retryLoad waits RESUME_RETRY_DELAY_MS times
     * this count. resetForNewPage, markRouteInteractive, prepareReload and a route-ready re-arm
     * set it back to 0.
     */
    public int resumeAttempts;
    /**
     * elapsedRealtime of the last recovery attempt or give-up. handleResumeLoad hands it to the
     * readiness checks it builds.
     */
    public long lastRecoveryAttemptTime;
    /** Stamp (foreground token) of the pending launch check; 0 when none is pending. */
    public long pendingLaunchToken;
    /** URL restored after a background renderer loss; used once by the start-up chain. */
    public String rendererLossUrl;
    /**
     * URL taken from the saved state. fallbackUrl prefers it to the default app URL, and
     * onSaveInstanceState saves it again while the holder shows no app URL.
     */
    public String restoredWebViewUrl;
    /** Deep link waiting for the start-up chain. */
    public String pendingUrl;
    /**
     * Incremented for each start-up chain. The chain's NativeWebViewStartupCallback receives the
     * value current when that chain started.
     */
    public long loadToken;
    /**
     * Set by restartStartupChain. While it holds, onResume, onForegroundSettled, retryLoad and
     * acceptDeepLink do not start a second chain.
     */
    public boolean startupChainPending;
    // renderer-loss circuit
    public long rendererLossWindowStartMs;
    public int rendererLossCount;
    public int rendererCrashCount;
    /**
     * Bumped by cancelRendererResetTask. A RendererRecoveryResetTask is built with the value
     * current when it is scheduled, so a task queued before a cancel holds an older value.
     */
    public long rendererResetGeneration;
    public Runnable rendererResetTask;
    // pause timeout
    public PendingWebViewPause pendingPause;
    /**
     * Incremented by every onPause and every cancelPendingPause, so a PauseTimeoutTask whose
     * generation differs belongs to a pause that was cancelled or replaced.
     */
    public long pauseGeneration;
    // insets
    public InsetsSnapshot lastInsets;
    /**
     * applyWindowInsets sets this to "final". pushInsetsToWebView reports the intermediate phase
     * only while it holds "intermediate".
     */
    public String lastInsetsReason;
    public long lastInsetsCommitMs;
    // bridge requests waiting for an activity result
    public PendingImageRequest pendingImageRequest;
    public PendingSaveTextRequest pendingSaveTextRequest;
    /**
     * The WebView file-chooser callback waiting for fileChooserLauncher. onDestroy answers it with
     * null.
     */
    public FileChooserCallbackHolder pendingFileChooser;
    public ActivityResultLauncher<Intent> fileChooserLauncher;
    // error overlay
    public FrameLayout rootContainer;
    /**
     * The overlay and its scroll view. While the overlay is visible, maybeStartResumeCheck posts
     * nothing and refreshWebViewVisibility keeps the WebView invisible.
     */
    public View errorOverlay;
    public ScrollView errorScrollView;
    /**
     * Compat button of the kernel toggle. It is public so helpers can compare checked button ids
     * against it; updateKernelModeViews does so.
     */
    public View errorKernelModeCompatButton;
    /**
     * Selects the overlay's update section. APK starts the update check, KERNEL the kernel status
     * check and progress polling, and NONE neither.
     */
    public ErrorOverlayUpdateKind kernelMode = ErrorOverlayUpdateKind.NONE;
    public String errorUrl;
    /**
     * True when the overlay was shown without its own action, so the generic retry button is
     * offered; showKernelStartupPrompt sets it explicitly. handleMainFrameError updates only
     * overlays with kernelMode NONE and this flag set.
     */
    public boolean canRetry;
    /**
     * elapsedRealtime when the overlay became visible. It is kept while a visible overlay is only
     * updated, and is passed to ErrorOverlayUpdateTask.
     */
    public long firstFailureTime;
    /**
     * Results of the background APK and kernel checks. They are cleared when a new overlay
     * appears, so the sections show their "checking" texts until a result arrives.
     */
    public ErrorOverlayApkUpdateEvaluation apkUpdateEvaluation;
    public ErrorOverlayKernelUpdateEvaluation kernelUpdateEvaluation;
    /**
     * Overlay button actions. errorAction and errorSecondaryAction come from the caller of
     * showError; refreshErrorPanel rebuilds kernelAction and apkDownloadAction from the
     * evaluations on every redraw.
     */
    public Function0 errorAction;
    public Function0 errorSecondaryAction;
    public Function0 kernelAction;
    public NavigationTask apkDownloadAction;
    // kernel
    public boolean forceKernelUpdate;
    /**
     * checkLegacyWebViewVersion shows no overlay while this is set.
     */
    public boolean kernelInstalling;
    public boolean suppressKernelSwitchEvents;
    /**
     * Incremented per kernel preparation request and handed to that request's
     * ErrorOverlayCallback. Results of earlier requests therefore carry a smaller epoch.
     */
    public long kernelEpoch;
    /**
     * Incremented per KERNEL overlay and passed to its GenerationGuardedTask.
     */
    public long kernelInstallSequence;
    /**
     * Each polling start takes a new value. resetErrorOverlay and onDestroy bump it too, so a
     * KernelProgressPoller holding an older value is outdated.
     */
    public long kernelPollGeneration;

    // ---- private state ----
    private long foregroundToken;
    /**
     * Set by the foreground, re-arm and start-up paths and consumed by maybeStartResumeCheck, so
     * one request yields at most one posted resume check.
     */
    private boolean resumeCheckRequested;
    /**
     * True while the start-up kernel prompt is on screen. It blocks restarts of the start-up chain
     * until resetErrorOverlay or restartStartupChain clears it.
     */
    private boolean startupPromptShown;
    /**
     * Makes checkLegacyWebViewVersion run once per activity instance.
     */
    private boolean legacyWebViewChecked;
    /**
     * The first-frame timeout of a resume check, kept so cancelResumeTimeout can remove it from
     * the handler.
     */
    private Runnable resumeTimeout;
    /**
     * The delayed silent refresh after a main-frame error. A newer error, a new page,
     * cancelPendingLoad or the overlay removes it.
     */
    private Runnable pendingSilentRefresh;
    /**
     * App URL of the last current holder discarded by discardWebView. recoverForegroundWebView
     * uses it once when no holder is left, then clears it.
     */
    private String discardedPageUrl;
    /**
     * startedAt of the recovery round whose reloads are tracked; -1 before any round. Together
     * with the next field, scheduleRecoveryStep uses it to tell a new round from a repeated step
     * of the same one.
     */
    private long recoveryRoundStartedAt = -1L;
    /**
     * Highest attempt of that round whose reload has already been done. A repeated step for the
     * same attempt only waits and verifies.
     */
    private int recoveryRoundReloadedAttempt;
    /**
     * Seq of the last __miyuSetInsets push. Process-wide: a pooled page outlives its activity and
     * drops any seq not above the last one it took.
     */
    private static long insetsSequence;
    /**
     * Resolved on first use by clipboard() and vibrate(). vibratorResolved records that the lookup
     * ran, even when it gave null, so it is not repeated.
     */
    private ClipboardManager clipboardManager;
    private Vibrator vibrator;
    private boolean vibratorResolved;
    /**
     * Registered in registerResultLaunchers during onCreate, because the Activity Result API
     * requires registration before the activity is STARTED.
     */
    private ActivityResultLauncher<String> imagePickerLauncher;
    private ActivityResultLauncher<Void> cameraLauncher;
    private ActivityResultLauncher<String> cameraPermissionLauncher;
    private ActivityResultLauncher<Intent> saveDocumentLauncher;
    /**
     * Texts of the overlay. showErrorOverlay, startKernelInstall and showKernelStartupPrompt set
     * them, and refreshErrorPanel draws them; a blank message, URL or details hides its view.
     */
    private String errorTitle = "";
    private String errorMessage = "";
    private String errorDetails;
    private String errorActionLabel;
    private String secondaryActionLabel;
    private TextView errorTitleView;
    private TextView errorMessageView;
    private TextView errorUrlView;
    private TextView errorDetailsView;
    private MaterialButton retryButton;
    private MaterialButton errorActionButton;
    private MaterialButton secondaryActionButton;
    private View apkSection;
    private TextView apkStatusView;
    private MaterialButton apkDownloadButton;
    private View kernelSection;
    private TextView kernelStatusView;
    private ProgressBar kernelProgressBar;
    private TextView kernelProgressView;
    private MaterialButtonToggleGroup kernelModeToggle;
    private MaterialButton kernelModeSystemButton;
    private MaterialButton kernelSourceButton;
    private MaterialButton kernelActionButton;
    private MaterialButton kernelInstallApkButton;

    /**
     * Enabled from the start, so every system back press goes to onBackRequested. That method
     * chooses between the page's handler, the WebView history and finishing.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            onBackRequested();
        }
    };

    // =====================================================================================
    // Lifecycle
    // =====================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page receives the system-bar and IME insets itself (__miyuSetInsets).
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // The content view is built first: rootContainer must exist before the insets listener is
        // set on it.
        buildContentView();
        // The overlay gets the insets before the start-up chain registers the same listener.
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer, new ActivityResultHandler(this, 5));
        // Activity Result launchers must be registered before the activity reaches STARTED, so
        // this happens in onCreate and not later.
        registerResultLaunchers();
        getOnBackPressedDispatcher().addCallback(this, backCallback);
        // After a re-creation the last page URL comes back from the saved state; a blank one is
        // stored as null.
        if (savedInstanceState != null) {
            String saved = savedInstanceState.getString(STATE_WEBVIEW_URL);
            restoredWebViewUrl = isBlank(saved) ? null : saved;
        }
        // Only a fresh creation takes the launch intent's link; a re-created activity does not
        // read the same intent again. The link waits in pendingUrl for the chain started from
        // onResume.
        if (savedInstanceState == null) {
            acceptDeepLink(getIntent(), false);
        }
        // The start-up chain itself starts in onResume: the kernel result is only taken while the
        // activity is visible (isPageVisible).
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent first, so getIntent returns the new link from now on. acceptDeepLink then
        // loads it at once when a page is live, or keeps it for the start-up chain.
        setIntent(intent);
        acceptDeepLink(intent, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning within PAUSE_TIMEOUT_MS removes the scheduled pause, so a quick switch away
        // and back does not pause the WebView.
        cancelPendingPause();
        NativeWebViewHolder holder = webViewHolder;
        if (holder != null && active) {
            // A live holder is resumed, reattached to rootContainer and shown unless the overlay
            // is up. Its resume check is requested here and posted once the window is interactive.
            holder.resume();
            ensureWebViewAttached();
            refreshWebViewVisibility();
            // The page that stayed in the pool or in the background is checked once the window
            // is interactive again.
            pendingReload = true;
            resumeCheckRequested = true;
        }
        // An overlay without a page waits for its own buttons.
        if (!active && !startupChainPending && !startupPromptShown && !isOverlayVisible()) {
            restartStartupChain();
        }
        // RESUMED is reached only after onResume returns.
        mainHandler.post(this::onForegroundSettled);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Focus can arrive after the post from onResume has already run. onForegroundSettled
        // returns early until RESUMED and focus both hold, so whichever comes last does the work.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            onForegroundSettled();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        NativeWebViewHolder holder = webViewHolder;
        if (holder == null) {
            return;
        }
        // The page learns at once that it is in the background; the WebView itself is paused only
        // after PAUSE_TIMEOUT_MS.
        dispatchLifecycleState(holder, "background");
        cancelPendingPause();
        // The pause gets a new generation and a snapshot of the page token, holder generation and
        // URL, so the timeout can compare them with the state when it fires. Example: leaving and
        // returning after 2 s, onResume's cancelPendingPause bumps the generation and removes the
        // timeout before its 3000 ms pass.
        long generation = ++pauseGeneration;
        PauseTimeoutTask timeout = new PauseTimeoutTask(this, generation, 0);
        pendingPause = new PendingWebViewPause(generation, holder, activePageToken, holder.generation, holder.currentUrl(), timeout);
        mainHandler.postDelayed(timeout, PAUSE_TIMEOUT_MS);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        NativeWebViewHolder holder = webViewHolder;
        // The holder's URL is saved only as an app URL (a boot page becomes its target). Otherwise
        // the previously restored URL is kept, and with neither nothing is saved.
        String url = holder != null ? sanitizeUrl(holder.currentUrl()) : null;
        if (url == null) {
            url = restoredWebViewUrl;
        }
        if (url != null) {
            outState.putString(STATE_WEBVIEW_URL, url);
        }
    }

    @Override
    protected void onDestroy() {
        // Removes every pending runnable of this activity's handler: resume checks, recovery
        // steps, timeouts, the pause and a delayed restart. Each is bound to this instance.
        mainHandler.removeCallbacksAndMessages(null);
        // Outdates any KernelProgressPoller that holds the current poll generation.
        kernelPollGeneration++;
        pendingPause = null;
        // Each pending callback is taken out of its field before it is answered, so it is answered
        // once. The file chooser gets null, which a WebView file chooser takes as a cancel.
        FileChooserCallbackHolder chooser = pendingFileChooser;
        pendingFileChooser = null;
        if (chooser != null) {
            ((ValueCallback<?>) chooser.value).onReceiveValue(null);
        }
        PendingImageRequest image = pendingImageRequest;
        pendingImageRequest = null;
        if (image != null) {
            image.responder.reject(image.requestId, image.requestType, "CANCELLED", "Activity destroyed");
        }
        PendingSaveTextRequest save = pendingSaveTextRequest;
        pendingSaveTextRequest = null;
        if (save != null) {
            save.responder.reject(save.requestId, save.requestType, "CANCELLED", "Activity destroyed");
        }
        // The holder is detached from this activity before its fate is decided, so no later
        // callback finds it as current.
        NativeWebViewHolder holder = webViewHolder;
        webViewHolder = null;
        active = false;
        if (holder != null) {
            Application application = getApplication();
            // Only a re-creation (not finishing) with a healthy WebView keeps the page for the
            // next activity of this process. A finishing activity or a broken WebView releases it.
            if (!isFinishing() && holder.isHealthy(application)) {
                // Kept for the next activity of this process (NativeWebViewPool.acquireHolder).
                synchronized (NativeWebViewPool.lock) {
                    NativeWebViewHolder previous = NativeWebViewPool.pooledHolder;
                    // One pooled holder at a time, all under the pool lock. An older, different
                    // pooled holder is destroyed before this one, suspended, takes its place.
                    if (previous != null && previous != holder) {
                        previous.destroy();
                    }
                    holder.suspend(application);
                    NativeWebViewPool.pooledHolder = holder;
                }
            } else {
                NativeWebViewPool.releaseHolder(holder);
            }
        }
        super.onDestroy();
    }

    /**
     * Runs once the activity is RESUMED with window focus: work owed from the background (a
     * deferred main-frame error, a lost renderer, a pending resume check) is done now.
     */
    private void onForegroundSettled() {
        if (!isInteractiveForeground()) {
            return;
        }
        NativeWebViewHolder holder = webViewHolder;
        if (holder != null) {
            dispatchLifecycleState(holder, "foreground");
        }
        // A deferred error is replayed only for the same holder and page token. Replaying it
        // returns early: handleMainFrameError decides between a silent refresh and the overlay,
        // and no resume check should race that decision.
        PendingMainFrameError deferred = deferredError;
        if (deferred != null) {
            deferredError = null;
            if (deferred.webView == webViewHolder && deferred.pageGeneration == activePageToken) {
                errorDeferred = false;
                Log.i(TAG, "Handling main-frame error deferred while in background, url=" + deferred.failingUrl);
                handleMainFrameError(deferred.message, deferred.failingUrl);
                return;
            }
            Log.i(TAG, "Dropping stale deferred main-frame error, pageGeneration=" + deferred.pageGeneration);
        }
        // No live page: restart the start-up chain unless one is already pending or a prompt or
        // overlay waits for the user's button.
        if (!active) {
            if (!startupChainPending && !startupPromptShown && !isOverlayVisible()) {
                restartStartupChain();
            }
            return;
        }
        // Work owed from the background becomes one fresh resume check of the current page.
        if (errorDeferred) {
            errorDeferred = false;
            resumeCheckRequested = true;
            pendingReload = true;
        }
        if (holder != null) {
            maybeStartResumeCheck(holder);
        }
    }

    private void cancelPendingPause() {
        // The generation is bumped before the removal, so a PauseTimeoutTask holding the old
        // generation no longer matches pauseGeneration.
        pauseGeneration++;
        PendingWebViewPause pause = pendingPause;
        pendingPause = null;
        if (pause != null) {
            mainHandler.removeCallbacks(pause.timeout);
        }
    }

    /** Lifecycle ≥ STARTED and not going away: start-up results are taken only then. */
    public boolean isPageVisible() {
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) && !isFinishing() && !isDestroyed();
    }

    private boolean isInteractiveForeground() {
        // Stricter than isPageVisible: RESUMED plus window focus. Used for anything that must run
        // while the user is actually looking at the page.
        return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && hasWindowFocus() && !isFinishing() && !isDestroyed();
    }

    private boolean isOverlayVisible() {
        View overlay = errorOverlay;
        return overlay != null && overlay.getVisibility() == View.VISIBLE;
    }

    private long nextForegroundToken() {
        // Each increment outdates every check and recovery step stamped with an earlier value
        // (isCurrentPageToken, isRecoveryCurrent, scheduleForegroundRecovery).
        foregroundToken++;
        return foregroundToken;
    }

    // =====================================================================================
    // Views
    // =====================================================================================

    private void buildContentView() {
        // The window colour is shared by the root and the overlay, so a visible overlay hides the
        // WebView completely.
        int background = ContextCompat.getColor(this, R.color.window_bg);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(background);
        rootContainer = root;

        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(background);
        overlay.setClickable(true);
        // Taps on the overlay must not reach the WebView below it.
        overlay.setOnClickListener(new MainActivityClickListener());
        // Hidden until showErrorOverlay runs. The WebView is added later at index 0 of root, below
        // this overlay.
        overlay.setVisibility(View.GONE);

        ScrollView scroll = new ScrollView(this);
        // fillViewport stretches short content to the full height. With clipToPadding off, content
        // can scroll under the insets padding set by applyWindowInsets.
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding = dp(24);
        content.setPadding(padding, padding, padding, padding);
        scroll.addView(content, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Title, message, URL and details views. The title is always shown; setTextOrHide hides
        // the other three when their text is blank.
        errorTitleView = addText(content, 20, TEXT_COLOR, true);
        errorMessageView = addText(content, 15, TEXT_COLOR, false);
        errorUrlView = addText(content, 12, SECONDARY_TEXT_COLOR, false);
        errorDetailsView = addText(content, 12, SECONDARY_TEXT_COLOR, false);

        // Each button gets its own mode number for ErrorOverlayClickListener, which picks the
        // action from it. Buttons created with an empty label get their text from
        // refreshErrorPanel.
        retryButton = addButton(content, "重试", 6, false);
        errorActionButton = addButton(content, "", 3, false);
        secondaryActionButton = addButton(content, "", 4, true);

        LinearLayout apk = new LinearLayout(this);
        apk.setOrientation(LinearLayout.VERTICAL);
        apkStatusView = addText(apk, 14, TEXT_COLOR, false);
        apkDownloadButton = addButton(apk, "下载新版 APK", 1, false);
        apkSection = apk;
        content.addView(apk, matchWidth(dp(16)));

        LinearLayout kernel = new LinearLayout(this);
        kernel.setOrientation(LinearLayout.VERTICAL);
        kernelStatusView = addText(kernel, 14, TEXT_COLOR, false);
        // Horizontal bar on a 0..100 scale for kernel install progress. It stays hidden until
        // updateKernelProgress sees active progress.
        kernelProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        kernelProgressBar.setMax(100);
        kernelProgressBar.setVisibility(View.GONE);
        kernel.addView(kernelProgressBar, matchWidth(dp(8)));
        kernelProgressView = addText(kernel, 12, SECONDARY_TEXT_COLOR, false);
        kernelProgressView.setVisibility(View.GONE);

        MaterialButtonToggleGroup toggle = new MaterialButtonToggleGroup(this);
        // Single selection that must stay selected, so exactly one of the system and compat
        // buttons is checked at any time.
        toggle.setSingleSelection(true);
        toggle.setSelectionRequired(true);
        MaterialButton systemButton = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        systemButton.setId(View.generateViewId());
        systemButton.setText("系统 WebView");
        MaterialButton compatButton = new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle);
        compatButton.setId(View.generateViewId());
        compatButton.setText("最新内核");
        toggle.addView(systemButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        toggle.addView(compatButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // KernelSwitchListener handles user taps. updateKernelModeViews sets
        // suppressKernelSwitchEvents around its own check calls.
        toggle.addOnButtonCheckedListener(new KernelSwitchListener(this));
        kernel.addView(toggle, matchWidth(dp(12)));
        kernelModeToggle = toggle;
        kernelModeSystemButton = systemButton;
        errorKernelModeCompatButton = compatButton;

        kernelSourceButton = addButton(kernel, "内核来源：自动", 0, true);
        kernelActionButton = addButton(kernel, "", 5, false);
        kernelInstallApkButton = addButton(kernel, "安装已下载的最新内核", 2, true);
        kernelSection = kernel;
        content.addView(kernel, matchWidth(dp(16)));

        // The overlay is added to root here. Because ensureWebViewAttached inserts the WebView at
        // index 0, the overlay stays on top.
        overlay.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        errorScrollView = scroll;
        errorOverlay = overlay;
        setContentView(root);
    }

    /**
     * Every view but the bold title is selectable, so messages, URLs and details can be copied
     * from the overlay.
     */
    private TextView addText(LinearLayout parent, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_HORIZONTAL);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        view.setTextIsSelectable(!bold);
        parent.addView(view, matchWidth(dp(8)));
        return view;
    }

    /**
     * Outlined buttons are the secondary style. Each button gets a generated id, keeps its label's
     * case, and spans the full width with an 8 dp top margin.
     */
    private MaterialButton addButton(LinearLayout parent, String label, int clickMode, boolean outlined) {
        MaterialButton button = outlined
                ? new MaterialButton(this, null, R.attr.materialButtonOutlinedStyle)
                : new MaterialButton(this);
        button.setId(View.generateViewId());
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(new ErrorOverlayClickListener(this, clickMode));
        parent.addView(button, matchWidth(dp(8)));
        return button;
    }

    private LinearLayout.LayoutParams matchWidth(int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = topMargin;
        return params;
    }

    /**
     * Rounds dp to pixels: at density 2.75, dp(24) = round(66.0) = 66.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Modes 0 to 4 of ActivityResultHandler take the gallery, camera, camera-permission,
     * file-chooser and save-document results; onCreate uses mode 5 as the insets listener. Two
     * launchers share the StartActivityForResult contract but keep separate handlers.
     */
    private void registerResultLaunchers() {
        ActivityResultHandler imageResult = new ActivityResultHandler(this, 0);
        ActivityResultHandler cameraResult = new ActivityResultHandler(this, 1);
        ActivityResultHandler permissionResult = new ActivityResultHandler(this, 2);
        ActivityResultHandler chooserResult = new ActivityResultHandler(this, 3);
        ActivityResultHandler saveResult = new ActivityResultHandler(this, 4);
        imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), imageResult::onResult);
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.TakePicturePreview(), cameraResult::onResult);
        cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), permissionResult::onResult);
        fileChooserLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), chooserResult::onResult);
        saveDocumentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), saveResult::onResult);
    }

    private static ExecutorService newBackgroundExecutor() {
        // One worker that ends when idle, so a destroyed activity leaves no thread behind.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
            Thread thread = new Thread(runnable, "MiyuMainBackground");
            thread.setDaemon(true);
            return thread;
        });
        // allowCoreThreadTimeOut lets the single core thread end after 30 s idle. The daemon flag
        // keeps that thread from holding the process alive.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    // =====================================================================================
    // Start-up chain and deep links
    // =====================================================================================

    /**
     * Restarts the start-up chain: any holder left over is released, and the kernel result is
     * awaited again. StartupLoadCallback attaches the new holder and sets active.
     */
    public void restartStartupChain() {
        // Nothing starts on an activity that is going away.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // A leftover holder is released, and its pending runnables cancelled, before the new chain
        // asks for a holder.
        NativeWebViewHolder stale = webViewHolder;
        if (stale != null) {
            webViewHolder = null;
            cancelPendingLoad();
            NativeWebViewPool.releaseHolder(stale);
        }
        active = false;
        startupPromptShown = false;
        // The token of this chain, passed to its callback and logged.
        long token = ++loadToken;
        startupChainPending = true;
        // The page this chain loads gets a resume check once the window is interactive.
        pendingReload = true;
        resumeCheckRequested = true;
        Log.i(TAG, "Starting WebView start-up chain, loadToken=" + token);
        // A weak reference, so waiting on the kernel manager does not keep a destroyed activity
        // reachable.
        WebViewKernelManager.awaitResolution(new NativeWebViewStartupCallback(new WeakReference<>(this), token, getApplication()));
    }

    private void acceptDeepLink(Intent intent, boolean fromNewIntent) {
        // A fresh link while a page is live loads at once. Otherwise it waits in pendingUrl,
        // resolved if possible or raw so handleAttributionLink can try it later. Only a new intent
        // restarts a dead chain here; from onCreate the chain starts in onResume.
        String link = deepLinkOf(intent);
        if (link == null) {
            return;
        }
        String resolved = AppUrls.resolveDeepLink(this, link);
        Log.i(TAG, "Deep link received, newIntent=" + fromNewIntent + " resolved=" + (resolved != null));
        NativeWebViewHolder holder = webViewHolder;
        if (fromNewIntent && resolved != null && active && holder != null) {
            pendingUrl = null;
            openAppUrl(holder, resolved);
            return;
        }
        pendingUrl = resolved != null ? resolved : link;
        if (fromNewIntent && !active && !startupChainPending && isPageVisible()) {
            restartStartupChain();
        }
    }

    private static String deepLinkOf(Intent intent) {
        if (intent == null) {
            return null;
        }
        // The intent's data URI as trimmed text; missing or blank data gives null.
        String data = intent.getDataString();
        return isBlank(data) ? null : data.trim();
    }

    /**
     * Called by StartupLoadCallback for a pending link that is not an app URL yet. True means the
     * page is navigating to the link and is not resumed now.
     */
    public boolean handleAttributionLink(String url, String source) {
        // The link is consumed first, so it is tried only once whichever branch is taken.
        pendingUrl = null;
        String target = AppUrls.resolveDeepLink(this, url);
        if (target == null) {
            Log.i(TAG, "Ignoring link that maps to no app route, source=" + source);
            return false;
        }
        NativeWebViewHolder holder = webViewHolder;
        // No holder yet: the resolved target waits in pendingUrl for the next load.
        if (holder == null) {
            pendingUrl = target;
            return false;
        }
        return openAppUrl(holder, target);
    }

    /** Loads an app URL in the holder unless it already shows it; true when a load started. */
    private boolean openAppUrl(NativeWebViewHolder holder, String url) {
        String current = holder.currentUrl();
        // Same exact URL (fragment included) and already route-ready: nothing to do, so a live
        // page is not reloaded by a repeated link.
        if (url.equals(current) && holder.isRouteReadyForUrl()) {
            return false;
        }
        // Otherwise the bootstrap load of url starts, and the WebView is shown again unless the
        // overlay covers it.
        holder.ensureBootstrapUrl(url, true);
        refreshWebViewVisibility();
        return true;
    }

    /** Makes the holder's WebView the first child of rootContainer (below the overlay). */
    public void ensureWebViewAttached() {
        NativeWebViewHolder holder = webViewHolder;
        FrameLayout root = rootContainer;
        if (holder == null || root == null) {
            return;
        }
        WebView webView = holder.host.webView;
        // A pooled WebView can still sit in the root of an earlier activity, and a view cannot
        // have two parents, so it is detached first. Index 0 keeps it below the overlay.
        ViewParent parent = webView.getParent();
        if (parent == root) {
            return;
        }
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(webView);
        }
        root.addView(webView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Makes holder current after a manual reload and keeps it attached and visible. */
    public void bindWebContainer(NativeWebViewHolder holder) {
        if (holder == null) {
            return;
        }
        // The holder becomes current and active before it is attached, so the attach, visibility
        // and insets calls act on it.
        webViewHolder = holder;
        active = true;
        ensureWebViewAttached();
        refreshWebViewVisibility();
        pushInsetsToWebView();
    }

    /** The WebView is shown whenever the overlay is not; the overlay covers it otherwise. */
    public void refreshWebViewVisibility() {
        NativeWebViewHolder holder = webViewHolder;
        if (holder == null) {
            return;
        }
        WebView webView = holder.host.webView;
        // INVISIBLE rather than GONE, so the WebView keeps its layout size under the overlay. The
        // setter is skipped when nothing changes.
        int visibility = isOverlayVisible() ? View.INVISIBLE : View.VISIBLE;
        if (webView.getVisibility() != visibility) {
            webView.setVisibility(visibility);
        }
    }

    /**
     * Called whenever the holder's page was committed, accepted as ready or resumed.
     */
    public void resumeWebPage(NativeWebViewHolder holder) {
        // Only the current holder of an activity that is not going away is handled.
        if (holder == null || holder != webViewHolder || isFinishing() || isDestroyed()) {
            return;
        }
        ensureWebViewAttached();
        // The foreground event reaches the page only when interactive; otherwise
        // onForegroundSettled sends it later.
        if (isInteractiveForeground()) {
            dispatchLifecycleState(holder, "foreground");
            errorDeferred = false;
        }
        refreshWebViewVisibility();
        pushInsetsToWebView();
        maybeStartResumeCheck(holder);
    }

    /**
     * Posts the resume check (PendingLaunchRunnable → handleResumeLoad) for a page that is already
     * committed, once the window is interactive.
     */
    private void maybeStartResumeCheck(NativeWebViewHolder holder) {
        // One resume check at a time: a non-zero pendingLaunchToken means one is already posted.
        if (!resumeCheckRequested || holder != webViewHolder || !active || pendingLaunchToken != 0L) {
            return;
        }
        // Not interactive, or the overlay is up: the request stays set for a later call.
        if (!isInteractiveForeground() || isOverlayVisible()) {
            return;
        }
        // The request is consumed even when the page is still loading; the page-finished probe
        // covers that page instead.
        resumeCheckRequested = false;
        if (!holder.isReadyForCurrentGeneration()) {
            // A page still loading is checked by the page-finished probe instead.
            return;
        }
        pendingReload = true;
        // The new token both outdates older checks and stamps this one. The runnable also carries
        // the page token, so a new page start stops it.
        long token = nextForegroundToken();
        pendingLaunchToken = token;
        mainHandler.post(new PendingLaunchRunnable(this, token, holder, activePageToken));
    }

    /**
     * Re-drives the current page's readiness: a later resume check, and after
     * MAX_RESUME_ATTEMPTS a recovery. Without a live holder the start-up chain restarts.
     */
    public void retryLoad() {
        NativeWebViewHolder holder = webViewHolder;
        // No live holder: restart the chain, unless one is pending or the activity is not visible.
        if (holder == null || !active) {
            if (!startupChainPending && isPageVisible()) {
                restartStartupChain();
            }
            return;
        }
        // Not interactive: the retry is owed until onForegroundSettled.
        if (!isInteractiveForeground()) {
            errorDeferred = true;
            return;
        }
        String url = holder.currentUrl();
        // No real URL yet: load the fallback instead of counting an attempt.
        if (url == null || isBlank(url) || url.equals("about:blank")) {
            holder.ensureBootstrapUrl(fallbackUrl(), false);
            return;
        }
        // Delays grow linearly: attempts 1, 2 and 3 wait 1000, 2000 and 3000 ms. The fourth call
        // resets the count and recovers the page instead.
        resumeAttempts++;
        if (resumeAttempts > MAX_RESUME_ATTEMPTS) {
            resumeAttempts = 0;
            recoverForegroundWebView("page_not_ready_after_retries", true);
            return;
        }
        pendingReload = true;
        long token = nextForegroundToken();
        pendingLaunchToken = token;
        mainHandler.postDelayed(new PendingLaunchRunnable(this, token, holder, activePageToken), RESUME_RETRY_DELAY_MS * resumeAttempts);
    }

    /** Retry button: hides the overlay and loads the page again. */
    public void resumeOrReloadWebView() {
        // The overlay is hidden first, so the visibility refresh shows the WebView again, and the
        // reload starts without owed errors or checks.
        resetErrorOverlay();
        prepareReload();
        NativeWebViewHolder holder = webViewHolder;
        if (active && holder != null) {
            holder.resume();
            ensureWebViewAttached();
            String url = holder.currentUrl();
            if (url == null || isBlank(url) || url.equals("about:blank")) {
                holder.ensureBootstrapUrl(fallbackUrl(), false);
            } else {
                // The holder is reset before WebView.reload, as in reloadForRecovery's plain
                // reload branch.
                holder.reset(true);
                holder.host.webView.reload();
            }
            refreshWebViewVisibility();
            pushInsetsToWebView();
            return;
        }
        // No live holder: a fresh start-up chain.
        active = false;
        pendingReload = true;
        restartStartupChain();
    }

    /** Before a manual reload: forget owed errors, pending checks and the failure count. */
    public void prepareReload() {
        // A manual reload starts with a full budget: deferred errors, pending checks, the silent
        // refresh and both counters are dropped.
        clearDeferredMainFrameError("manual_reload");
        cancelPendingLoad();
        errorDeferred = false;
        failureCount = 0;
        resumeAttempts = 0;
    }

    public void logEvent(String event) {
        Log.i(TAG, "event=" + event + " pageToken=" + activePageToken + " active=" + active);
    }

    /** The URL to fall back to: the restored URL, else the default app URL. */
    private String fallbackUrl() {
        // The restored URL is preferred, so a page restored after process death comes back at its
        // last route.
        String restored = restoredWebViewUrl;
        return restored != null && !isBlank(restored) ? restored : AppUrls.defaultUrl(this);
    }

    // =====================================================================================
    // Page tokens
    // =====================================================================================

    /** A new main-frame page started: its token, and the per-page waits start over. */
    public void resetForNewPage() {
        activePageToken++;
        long now = SystemClock.uptimeMillis();
        // Kept strictly increasing: when two starts fall in the same millisecond, e.g. now = last
        // = 5000, the stamp becomes 5001.
        lastPageStartMs = now > lastPageStartMs ? now : lastPageStartMs + 1;
        // The retry count, first-frame timeout and silent refresh belonged to the previous page,
        // so they are dropped here.
        resumeAttempts = 0;
        cancelResumeTimeout();
        Runnable silent = pendingSilentRefresh;
        pendingSilentRefresh = null;
        if (silent != null) {
            mainHandler.removeCallbacks(silent);
        }
    }

    /** True while token is the live resume/recovery token and holder/page are still current. */
    public boolean isCurrentPageToken(long token, NativeWebViewHolder holder, long pageToken) {
        return !isFinishing() && !isDestroyed() && token == foregroundToken && holder != null && holder == webViewHolder && pageToken == activePageToken;
    }

    /** isCurrentPageToken, and the holder shows url (fragment ignored). */
    public boolean isPageAtUrl(long token, NativeWebViewHolder holder, long pageToken, String url) {
        if (!isCurrentPageToken(token, holder, pageToken)) {
            return false;
        }
        String current = holder.currentUrl();
        if (current == null || isBlank(current) || current.equals("about:blank")) {
            return false;
        }
        // Both URLs go through normalizeUrl, so a change in the fragment alone is not a mismatch.
        String normalized = NativeWebViewPageClient.normalizeUrl(current);
        return normalized != null && normalized.equals(NativeWebViewPageClient.normalizeUrl(url));
    }

    public boolean isRecoveryCurrent(long recoveryId) {
        // Unlike isCurrentPageToken, no holder or page token is compared, because a recovery round
        // replaces both.
        return recoveryId == foregroundToken && !isFinishing() && !isDestroyed();
    }

    public void recordRecoveryAttempt() {
        // elapsedRealtime, which keeps counting during deep sleep, unlike the uptime stamps of
        // page starts.
        lastRecoveryAttemptTime = SystemClock.elapsedRealtime();
    }

    /** Cancels the runnables that belong to the page that is going away. */
    public void cancelPendingLoad() {
        cancelResumeTimeout();
        Runnable silent = pendingSilentRefresh;
        pendingSilentRefresh = null;
        if (silent != null) {
            mainHandler.removeCallbacks(silent);
        }
        // Resetting pendingLaunchToken to 0 lets maybeStartResumeCheck post again. The new
        // foreground token outdates any check already posted.
        pendingLaunchToken = 0L;
        nextForegroundToken();
    }

    public void cancelResumeTimeout() {
        Runnable timeout = resumeTimeout;
        resumeTimeout = null;
        if (timeout != null) {
            mainHandler.removeCallbacks(timeout);
        }
    }

    /** Cancels the scheduled reset of the renderer-loss counters. */
    public void cancelRendererResetTask() {
        Runnable tracker = rendererResetTask;
        rendererResetTask = null;
        if (tracker != null) {
            mainHandler.removeCallbacks(tracker);
        }
        // Bumped even when no task was queued.
        rendererResetGeneration++;
    }

    /**
     * The page reached an interactive route: retry state is cleared, and the renderer-loss counters
     * are reset once the page stays stable for rendererResetDelayMs.
     */
    public void markRouteInteractive() {
        failureCount = 0;
        resumeAttempts = 0;
        errorDeferred = false;
        refreshWebViewVisibility();
        cancelRendererResetTask();
        NativeWebViewHolder holder = webViewHolder;
        // Nothing to reset when no loss window has started and both counters are 0.
        if (holder == null || (rendererLossWindowStartMs == 0L && rendererLossCount == 0 && rendererCrashCount == 0)) {
            return;
        }
        // The task carries the reset generation, page token and holder generation, tying it to
        // this stable page; it runs after rendererResetDelayMs (10 s).
        RendererRecoveryResetTask reset = new RendererRecoveryResetTask(rendererResetGeneration, activePageToken, holder.generation, holder, this);
        rendererResetTask = reset;
        mainHandler.postDelayed(reset, rendererResetDelayMs);
    }

    /**
     * Accepts the page's report that documentId is ready at href. The holder then counts as
     * route-ready (isRouteReadyForUrl) until the next navigation.
     */
    public boolean acceptDocumentReady(NativeWebViewHolder holder, String documentId, String href, Long readyNonce) {
        if (holder == null || holder != webViewHolder || isFinishing() || isDestroyed()) {
            return false;
        }
        // The id must be fresh for this holder, and the href must equal the current URL of a page
        // that is ready for its current generation.
        if (isBlank(documentId) || isBlank(href) || !holder.isFreshDocument(documentId)) {
            return false;
        }
        if (!href.equals(holder.currentUrl()) || !holder.isReadyForCurrentGeneration()) {
            return false;
        }
        // These fields make isRouteReadyForUrl true until the next navigation, so openAppUrl no
        // longer reloads the same URL.
        holder.routeReady = true;
        holder.routeDocumentId = documentId;
        holder.routeHref = href;
        holder.routeNonce = readyNonce;
        holder.readySignalled = true;
        PendingMainFrameError deferred = deferredError;
        // A deferred error of this holder is moot once its route is ready.
        if (deferred != null && deferred.webView == holder) {
            clearDeferredMainFrameError("document_ready");
        }
        markRouteInteractive();
        return true;
    }

    /**
     * Before a back step: the current route's readiness no longer holds. The document id is not
     * retired: a back step the page handles, or one inside its own history, keeps the document,
     * which must still be able to report its next route as ready.
     */
    public void handleLeavingWebPage(NativeWebViewHolder holder) {
        if (holder == null || holder != webViewHolder) {
            return;
        }
        // Pending checks are cancelled and their token outdated before the route fields are
        // cleared, so no check accepts the old route.
        cancelPendingLoad();
        holder.routeReady = false;
        holder.routeDocumentId = null;
        holder.routeHref = null;
        holder.routeNonce = null;
        holder.readySignalled = false;
    }

    // =====================================================================================
    // Resume check: first frame → health probe → visual state → document identity
    // =====================================================================================

    /**
     * Starts the resume check of the current page: waits for its first frame (or timeoutMs), then
     * runs the health probe (handleResumeVisualReady).
     */
    public void handleResumeLoad(long token, long timeoutMs, boolean firstLoad) {
        NativeWebViewHolder holder = webViewHolder;
        // Only the current page's own check continues.
        if (holder == null || !isCurrentPageToken(token, holder, activePageToken)) {
            return;
        }
        cancelResumeTimeout();
        // First load: the visual-state callback calls finish, and the timeout task is built with
        // the same finish and done flag. finish gets its reference to the timeout only after the
        // timeout is built, so the reference is filled in afterwards.
        if (firstLoad) {
            Ref.BooleanRef done = new Ref.BooleanRef();
            ActivityReadyCheck check = new ActivityReadyCheck(done, pageChangeCount, this, lastRecoveryAttemptTime, holder, activePageToken);
            Ref.ObjectRef timeoutRef = new Ref.ObjectRef();
            TimeoutFinishCallback finish = new TimeoutFinishCallback(check, done, this, timeoutRef, holder, token);
            NativeWebViewTask timeout = new NativeWebViewTask(check, this, finish, 1);
            timeoutRef.element = timeout;
            resumeTimeout = timeout;
            mainHandler.postDelayed(timeout, timeoutMs);
            // Ids come from the shared RequestCounter, so visual-state requests of all holders get
            // distinct ids.
            long requestId = RequestCounter.navigationCounter.incrementAndGet();
            try {
                holder.host.webView.postVisualStateCallback(requestId, new WebView.VisualStateCallback() {
                    @Override
                    public void onComplete(long id) {
                        finish.invoke("initial_resume_frame_committed", Boolean.FALSE);
                    }
                });
            } catch (RuntimeException e) {
                Log.w(TAG, "postVisualStateCallback failed; the resume check waits for its timeout", e);
            }
            return;
        }
        // Later loads wait for the next visual state through requestForegroundVisualState. Both
        // outcomes go to actions bound to this token and page token.
        ForegroundReadyCheck check = new ForegroundReadyCheck(pageChangeCount, lastRecoveryAttemptTime, activePageToken, holder, this);
        long pageToken = activePageToken;
        requestForegroundVisualState(holder, check, "foreground_resume_visual_state_timeout", timeoutMs,
                new ForegroundResumeAction(check, false, pageToken, this, holder, token),
                new VisualStateTimeoutAction(check, this, pageToken, holder, token));
    }

    /** The page drew (or the wait timed out): run the foreground health probe. */
    public void handleResumeVisualReady(NativeWebViewHolder holder, long token, String reason, boolean timedOut) {
        if (!isCurrentPageToken(token, holder, activePageToken)) {
            return;
        }
        // The first-frame timeout is no longer needed once the page drew or the wait ended.
        if (resumeTimeout != null) {
            cancelResumeTimeout();
        }
        Log.i(TAG, "Running foreground health probe, reason=" + reason + " timedOut=" + timedOut);
        refreshWebViewVisibility();
        long pageToken = activePageToken;
        Ref.BooleanRef handled = new Ref.BooleanRef();
        // The probe callback and its timeout share handled, so the outcome is taken once. The page
        // gets healthProbeTimeoutMs (3000 ms) to return its report.
        ProbeTimeoutRunnable timeout = new ProbeTimeoutRunnable(handled, this, token, holder, pageToken, true);
        mainHandler.postDelayed(timeout, healthProbeTimeoutMs);
        holder.evaluateScript(buildHealthProbeScript(false), new ResumeProbeCallback(this, token, holder, pageToken, handled, timeout, true, true));
    }

    /** A post-resume probe failed: recover the page if it is still the one probed. */
    public void handleForegroundHealthProbe(long token, NativeWebViewHolder holder, long pageToken, String reason, boolean showMessages) {
        if (!isCurrentPageToken(token, holder, pageToken)) {
            return;
        }
        runForegroundRecovery(reason, showMessages);
    }

    /**
     * Runs handleForegroundHealthProbe's recovery after delayMs. The mask is the Kotlin default
     * mask of the callers; bit 4 (delayMs) is ignored and the given delay is honoured, the two
     * hidden parameters (bits 5 and 6) are fixed to their defaults (showMessages = true).
     */
    public static void scheduleForegroundRecovery(MainActivity activity, long token, NativeWebViewHolder holder, long pageToken, String reason, long delayMs, int mask) {
        Runnable task = () -> {
            // The holder may have been discarded on purpose (MainActivityCallable kind 1); the
            // token still tells whether this recovery is wanted.
            boolean holderOk = activity.webViewHolder == holder || activity.webViewHolder == null;
            // With a holder the page token must still match; with none, the token and the
            // activity's state alone decide.
            if (token == activity.foregroundToken && holderOk && !activity.isFinishing() && !activity.isDestroyed()
                    && (activity.webViewHolder == null || pageToken == activity.activePageToken)) {
                activity.runForegroundRecovery(reason, true);
            }
        };
        // A delay of 0 or less still posts, so the recovery runs after the caller's current
        // message.
        if (delayMs <= 0L) {
            activity.mainHandler.post(task);
        } else {
            activity.mainHandler.postDelayed(task, delayMs);
        }
    }

    private void runForegroundRecovery(String reason, boolean showMessages) {
        // Outside the interactive foreground the recovery is owed (errorDeferred) and runs after
        // the return.
        if (!isInteractiveForeground()) {
            errorDeferred = true;
            return;
        }
        Log.w(TAG, "Foreground page check failed, reason=" + reason);
        recoverForegroundWebView(reason, showMessages);
    }

    /**
     * Replaces the current WebView with a fresh one on the same page and starts a recovery round.
     * Past FOREGROUND_RECOVERY_LIMIT the overlay offers a manual retry instead.
     */
    public void recoverForegroundWebView(String reason, boolean showMessages) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        NativeWebViewHolder old = webViewHolder;
        // URL to recover: the current holder's app URL, else the last discarded one, else the
        // renderer-loss URL if it is an app URL, else fallbackUrl.
        String url = old != null ? sanitizeUrl(old.currentUrl()) : discardedPageUrl;
        discardedPageUrl = null;
        if (url == null) {
            url = rendererLossUrl != null && isAppUrl(rendererLossUrl) ? rendererLossUrl : fallbackUrl();
        }
        // From failureCount 0 three recoveries are made; the fourth call lands here. It ends all
        // pending checks with a new token and shows the overlay with a reload action and the APK
        // section, or owes it when not interactive.
        if (failureCount > FOREGROUND_RECOVERY_LIMIT) {
            Log.w(TAG, "Foreground recovery limit reached, reason=" + reason + " failures=" + failureCount);
            recordRecoveryAttempt();
            nextForegroundToken();
            if (showMessages && isInteractiveForeground()) {
                showError(this, "页面无法恢复", "页面多次自动恢复后仍无法正常显示。", url, ErrorOverlayUpdateKind.APK, null, reason, new NavigationTask(this, url, 0), 0);
            } else {
                errorDeferred = true;
            }
            return;
        }
        failureCount++;
        Log.w(TAG, "Recovering foreground WebView, reason=" + reason + " failures=" + failureCount + " limit=" + FOREGROUND_RECOVERY_LIMIT);
        recordRecoveryAttempt();
        clearDeferredMainFrameError("foreground_recovery");
        // The old holder goes and a new one is acquired already loading url. Attempt 1 of a new
        // round is then scheduled with startedAt = now; mask 0 keeps every value as given.
        if (old != null) {
            discardWebView(old);
        }
        NativeWebViewHolder holder = NativeWebViewPool.acquireHolder(this, this, url);
        webViewHolder = holder;
        ensureWebViewAttached();
        active = true;
        refreshWebViewVisibility();
        pushInsetsToWebView();
        postReloadRequest(this, reason, url, true, 1, false, showMessages, 0L, SystemClock.elapsedRealtime(), 0);
    }

    /** Detaches and destroys holder; if it is the current one, no holder is current after. */
    public void discardWebView(NativeWebViewHolder holder) {
        if (holder == null) {
            return;
        }
        if (holder == webViewHolder) {
            // The URL is remembered before the holder is cleared, so a later recovery can return
            // to it.
            String url = sanitizeUrl(holder.currentUrl());
            if (url != null) {
                discardedPageUrl = url;
            }
            webViewHolder = null;
            active = false;
            cancelResumeTimeout();
            // The first-frame timeout and the launch stamp belonged to the discarded page.
            pendingLaunchToken = 0L;
        }
        NativeWebViewPool.releaseHolder(holder);
    }

    /**
     * Re-arms the checks for the page that is live now (a silent refresh or a recovery found the
     * holder on another page, or the page became interactive meanwhile).
     */
    public void rearmAfterStaleRecovery(NativeWebViewHolder holder, long pageToken, String url, String reason, boolean showMessages) {
        if (holder == null || holder != webViewHolder || isFinishing() || isDestroyed()) {
            return;
        }
        Log.i(TAG, "Re-arming page checks, reason=" + reason + " url=" + sanitizeUrl(url) + " pageToken=" + pageToken);
        // Only an error of an older page is dropped; one for the live page stays.
        if (deferredError != null && deferredError.pageGeneration < activePageToken) {
            clearDeferredMainFrameError(reason);
        }
        // A page that is already route-ready gets its retry budgets back.
        if (holder.isRouteReadyForUrl()) {
            failureCount = 0;
            resumeAttempts = 0;
        }
        // A new token, no launch stamp and a fresh request: the next interactive moment checks the
        // live page.
        nextForegroundToken();
        pendingLaunchToken = 0L;
        resumeCheckRequested = true;
        pendingReload = true;
        if (isInteractiveForeground()) {
            maybeStartResumeCheck(holder);
        } else if (showMessages) {
            errorDeferred = true;
        }
    }

    // =====================================================================================
    // Recovery rounds
    // =====================================================================================

    /**
     * Schedules one step of a recovery round and then its verification (RecoveryRetryTask).
     * Attempt 1 follows a load its caller made; a later attempt reloads url first (a fresh
     * WebView when clearState is set or no holder is left). A step that repeats an attempt already
     * reloaded only waits and verifies again.
     *
     * <p>mask is the callers' Kotlin default mask, bit i = parameter i after the activity:
     * 3 attempt (1), 4 clearState (false), 5 notifyUser (true), 6 delayMs (0), 7 startedAt
     * (now); bits 8 and 9 are two parameters no caller passes.
     */
    public static void postReloadRequest(MainActivity activity, String reason, String url, boolean forceReload, int attempt, boolean clearState, boolean notifyUser, long delayMs, long startedAt, int mask) {
        // Set bits mean the caller left that value out. Example: mask 8 | 128 gives attempt 1 and
        // startedAt now; mask 0 keeps every argument.
        if ((mask & 8) != 0) {
            attempt = 1;
        }
        if ((mask & 16) != 0) {
            clearState = false;
        }
        if ((mask & 32) != 0) {
            notifyUser = true;
        }
        if ((mask & 64) != 0) {
            delayMs = 0L;
        }
        if ((mask & 128) != 0) {
            startedAt = SystemClock.elapsedRealtime();
        }
        // attempt is at least 1 and delayMs at least 0, whatever the caller passed.
        activity.scheduleRecoveryStep(reason, url, forceReload, Math.max(1, attempt), clearState, notifyUser, Math.max(0L, delayMs), startedAt);
    }

    private void scheduleRecoveryStep(String reason, String url, boolean forceReload, int attempt, boolean clearState, boolean notifyUser, long delayMs, long startedAt) {
        // Each step takes a new token, so any earlier step or verification of any round stops at
        // its next isRecoveryCurrent.
        long recoveryId = nextForegroundToken();
        // The first request of a round follows the load its caller has just started.
        boolean callerLoaded = attempt == 1 && recoveryRoundStartedAt != startedAt;
        // A startedAt different from the tracked one marks a new round; its attempt 1 is recorded
        // as already reloaded.
        if (callerLoaded) {
            recoveryRoundStartedAt = startedAt;
            recoveryRoundReloadedAttempt = 1;
        }
        String target = url != null && !isBlank(url) ? url : fallbackUrl();
        Log.i(TAG, "Recovery step scheduled, reason=" + reason + " attempt=" + attempt + "/" + maxAttempts + " delayMs=" + delayMs);
        Runnable step = () -> {
            if (!isRecoveryCurrent(recoveryId)) {
                return;
            }
            // A reload happens when no holder is left, the round changed since scheduling, or this
            // attempt has not been reloaded yet. Trace: attempt 1 (reloaded = 1) → no reload,
            // verify after 4000 ms; attempt 2 after a failure → 1 < 2, reload, reloaded = 2; a
            // wait step for attempt 2 → no reload, verify at once.
            boolean sameRound = recoveryRoundStartedAt == startedAt;
            boolean reload = webViewHolder == null || !sameRound || recoveryRoundReloadedAttempt < attempt;
            if (reload) {
                reloadForRecovery(target, forceReload, clearState);
                recoveryRoundStartedAt = startedAt;
                // Within the same round the record only grows; a new round starts from this
                // attempt.
                recoveryRoundReloadedAttempt = sameRound ? Math.max(recoveryRoundReloadedAttempt, attempt) : attempt;
            }
            RecoveryRetryTask verify;
            long verifyDelay;
            // After a reload, by this step or by the caller, verification waits RECOVERY_SETTLE_MS
            // (4000 ms) for the page to settle.
            if (reload || callerLoaded) {
                // A load that has just started moves the page token, so the check does not pin it.
                verify = new RecoveryRetryTask(null, this, null, recoveryId, reason, target, forceReload, attempt, clearState, notifyUser, startedAt);
                verifyDelay = RECOVERY_SETTLE_MS;
            } else {
                // Waiting on a page that is already loaded: verify it as it is now.
                verify = new RecoveryRetryTask(webViewHolder, this, activePageToken, recoveryId, reason, target, forceReload, attempt, clearState, notifyUser, startedAt);
                verifyDelay = 0L;
            }
            mainHandler.postDelayed(verify, verifyDelay);
        };
        // A step with no delay is still posted, so it runs after the caller returns.
        if (delayMs <= 0L) {
            mainHandler.post(step);
        } else {
            mainHandler.postDelayed(step, delayMs);
        }
    }

    private void reloadForRecovery(String url, boolean forceReload, boolean clearState) {
        NativeWebViewHolder holder = webViewHolder;
        // A fresh WebView when clearState is set or no holder is left; forceReload loads url anew;
        // otherwise the same document is reloaded. Each branch ends with the WebView shown and the
        // insets pushed.
        if (holder == null || clearState) {
            if (holder != null) {
                discardWebView(holder);
            }
            holder = NativeWebViewPool.acquireHolder(this, this, url);
            webViewHolder = holder;
            ensureWebViewAttached();
            active = true;
        } else if (forceReload) {
            holder.resume();
            holder.loadUrl(url);
        } else {
            holder.resume();
            holder.reset(true);
            holder.host.webView.reload();
        }
        refreshWebViewVisibility();
        pushInsetsToWebView();
    }

    /**
     * Failure verdict of a recovery round: the next attempt, or after maxAttempts the end of the
     * round (overlay when notifyUser).
     */
    public void verifyRecoveryResult(int attempt, long recoveryId, long startedAt, String detail, String reason, String pageUrl, boolean forceReload, boolean clearState, boolean notifyUser) {
        if (!isRecoveryCurrent(recoveryId)) {
            return;
        }
        Log.w(TAG, "Recovery attempt failed, detail=" + detail + " attempt=" + attempt + "/" + maxAttempts);
        // Attempts 1 and 2 lead to the next one after recoveryRetryDelayMs, within the same round
        // (same startedAt); attempt 3 ends it.
        if (attempt < maxAttempts) {
            postReloadRequest(this, reason, pageUrl, forceReload, attempt + 1, clearState, notifyUser, recoveryRetryDelayMs, startedAt, 0);
            return;
        }
        recordRecoveryAttempt();
        // A new token, so no step of the finished round runs on.
        nextForegroundToken();
        if (notifyUser && isInteractiveForeground()) {
            showError(this, "页面恢复失败", "自动恢复 " + maxAttempts + " 次后页面仍无法正常显示。", pageUrl, ErrorOverlayUpdateKind.APK, null, detail, new NavigationTask(this, pageUrl, 0), 0);
        } else {
            errorDeferred = true;
        }
    }

    /**
     * True when the holder now shows another real page than pageUrl: the round ends and the page
     * shown now is watched instead.
     */
    public boolean checkPostRecoveryUrlTransfer(long recoveryId, NativeWebViewHolder holder, long pageToken, String reason, String pageUrl, boolean forceReload, int attempt, boolean clearState, boolean notifyUser, long startedAt) {
        if (!isRecoveryCurrent(recoveryId) || holder == null || holder != webViewHolder) {
            return false;
        }
        String url = holder.currentUrl();
        // A blank, about:blank or boot URL means the page has not arrived anywhere yet, so there
        // is no transfer.
        if (url == null || isBlank(url) || url.equals("about:blank") || isNativeBootUrl(url)) {
            return false;
        }
        String now = NativeWebViewPageClient.normalizeUrl(url);
        String expected = NativeWebViewPageClient.normalizeUrl(pageUrl);
        // Both URLs are normalized, so only a real change of page ends the round.
        if (now == null || expected == null || now.equals(expected)) {
            return false;
        }
        Log.i(TAG, "Recovered page moved on to another URL, ending the round, reason=" + reason + " attempt=" + attempt + " url=" + sanitizeUrl(url));
        rearmAfterStaleRecovery(holder, activePageToken, url, "post_recovery_url_transfer:" + reason, notifyUser);
        return true;
    }

    /** Inside a wait window after a recovery: log, then probe the same round again. */
    public void waitAfterRecovery(int attempt, long startedAt, long windowMs, String reason, String waitReason, String pageUrl, boolean forceReload, boolean clearState, boolean notifyUser) {
        // The elapsed time since the round started is only logged. The wait itself is
        // POST_RECOVERY_POLL_MS before the same attempt is checked again.
        long elapsed = SystemClock.elapsedRealtime() - startedAt;
        Log.i(TAG, "Waiting after recovery, wait=" + waitReason + " elapsedMs=" + elapsed + "/" + windowMs + " attempt=" + attempt + "/" + maxAttempts);
        postReloadRequest(this, reason, pageUrl, forceReload, attempt, clearState, notifyUser, POST_RECOVERY_POLL_MS, startedAt, 0);
    }

    // =====================================================================================
    // Waits used by the helpers
    // =====================================================================================

    /**
     * Waits for holder's next visual state; onCommit runs if condition still holds then, onTimeout
     * after timeoutMs otherwise (CallbackTimeout / VisibleStateCallback race on one flag).
     */
    public void requestForegroundVisualState(NativeWebViewHolder holder, Function0 condition, String timeoutReason, long timeoutMs, Function0 onCommit, Function0 onTimeout) {
        Ref.BooleanRef done = new Ref.BooleanRef();
        long requestId = RequestCounter.navigationCounter.incrementAndGet();
        // The timeout is posted first, so even when postVisualStateCallback throws, one outcome is
        // still reached.
        CallbackTimeout timeout = new CallbackTimeout(done, condition, timeoutReason, requestId, onTimeout, 0);
        mainHandler.postDelayed(timeout, timeoutMs);
        try {
            holder.host.webView.postVisualStateCallback(requestId, new VisualStateListener(new VisibleStateCallback(condition, done, this, timeout, onCommit)));
        } catch (RuntimeException e) {
            Log.w(TAG, "postVisualStateCallback failed; waiting for the timeout, reason=" + timeoutReason, e);
        }
    }

    /** Evaluates script on holder; onResult gets its result unless timeoutMs passed first. */
    public void evaluateWithTimeout(NativeWebViewHolder holder, String script, String timeoutReason, long timeoutMs, Function0 condition, Function1 onResult, Function0 onTimeout) {
        Ref.BooleanRef done = new Ref.BooleanRef();
        CallbackTimeout timeout = new CallbackTimeout(done, condition, timeoutReason, timeoutMs, onTimeout, 1);
        mainHandler.postDelayed(timeout, timeoutMs);
        holder.evaluateScript(script, new VisibleStateCallback(done, this, timeout, condition, onResult));
    }

    /**
     * Confirms that the page still shows documentId at href (and readyNonce, when given):
     * onReady if so, onFailure otherwise. Nothing happens once check is false.
     */
    public void waitForDocumentIdentity(NativeWebViewHolder holder, long pageToken, long navigationGeneration, String documentId, String href, Long readyNonce, Function0 check, Function0 onFailure, Function0 onReady) {
        // check is asked first; a false answer ends the wait without calling either callback.
        if (!((Boolean) check.invoke()).booleanValue()) {
            return;
        }
        // A holder, page or navigation that changed since the caller captured it, or a blank id or
        // href, fails without running the script.
        if (holder == null || holder != webViewHolder || pageToken != activePageToken || holder.generation != navigationGeneration
                || isBlank(documentId) || isBlank(href)) {
            if (onFailure != null) {
                onFailure.invoke();
            }
            return;
        }
        holder.evaluateScript(buildDocumentIdentityScript(documentId, href, readyNonce), new ConditionalResultHandler(holder, documentId, onFailure, onReady));
    }

    private static String buildDocumentIdentityScript(String documentId, String href, Long readyNonce) {
        // Values are embedded as JavaScript literals. JSONObject.quote yields a quoted, escaped
        // string, and a missing nonce or href becomes null, which the script skips.
        String nonce = readyNonce == null ? "null" : String.valueOf(readyNonce.longValue());
        String expectedHref = href == null ? "null" : JSONObject.quote(href);
        // Returns true only when the document id, href and (if given) the ready nonce all match
        // and the document is past loading. Any exception inside counts as false.
        return "(function () {\n"
                + "  try {\n"
                + "    var expectedId = " + JSONObject.quote(documentId) + ";\n"
                + "    var expectedHref = " + expectedHref + ";\n"
                + "    var expectedNonce = " + nonce + ";\n"
                + "    if (String(window.__miyuDocumentId || '') !== expectedId) return false;\n"
                + "    if (expectedHref !== null && location.href !== expectedHref) return false;\n"
                + "    if (expectedNonce !== null) {\n"
                + "      var ready = window.__miyuRouteReady;\n"
                + "      if (!ready || Number(ready.nonce || 0) !== expectedNonce || String(ready.href || '') !== location.href) return false;\n"
                + "    }\n"
                + "    return document.readyState !== 'loading';\n"
                + "  } catch (error) {\n"
                + "    return false;\n"
                + "  }\n"
                + "})();";
    }

    // =====================================================================================
    // Main-frame errors
    // =====================================================================================

    /**
     * A main-frame load failed. Outside the interactive foreground the error waits for the return
     * (deferredError); in the foreground a silent refresh is tried while failureCount is under
     * its limit, and then the overlay shows the message and URL with a retry.
     */
    public void handleMainFrameError(String message, String failingUrl) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // A blank message is replaced by the default load-failure text.
        String text = isBlank(message) ? "页面加载失败" : message;
        NativeWebViewHolder holder = webViewHolder;
        // The failing URL, else the holder's current one.
        String url = !isBlank(failingUrl) ? failingUrl : (holder != null ? holder.currentUrl() : null);
        Log.w(TAG, "Main-frame error: " + text + " url=" + sanitizeUrl(url) + " failures=" + failureCount);
        // Outside the interactive foreground the error is stamped with the page token and holder
        // and waits for onForegroundSettled.
        if (!isInteractiveForeground()) {
            deferredError = new PendingMainFrameError(text, url, activePageToken, holder);
            errorDeferred = true;
            return;
        }
        if (isOverlayVisible()) {
            // A load-error overlay takes the newest message; other overlays stay as they are.
            if (kernelMode == ErrorOverlayUpdateKind.NONE && canRetry) {
                showError(this, "页面加载失败", text, url, ErrorOverlayUpdateKind.NONE, null, null, null, 0);
            }
            return;
        }
        // While failureCount is 0 or 1 and a page is live, a silent refresh is tried after
        // SILENT_REFRESH_DELAY_MS (1500 ms), replacing any one still pending. The runnable
        // receives the page-start stamp, holder, page token and URL of this failure.
        if (failureCount < FOREGROUND_RECOVERY_LIMIT && holder != null && active) {
            Runnable previous = pendingSilentRefresh;
            if (previous != null) {
                mainHandler.removeCallbacks(previous);
            }
            SilentRefreshRunnable refresh = new SilentRefreshRunnable(this, lastPageStartMs, holder, activePageToken, holder.currentUrl(), "main_frame_error", FOREGROUND_RECOVERY_LIMIT);
            pendingSilentRefresh = refresh;
            mainHandler.postDelayed(refresh, SILENT_REFRESH_DELAY_MS);
            return;
        }
        // Limit reached or no live page: the overlay with the generic retry.
        showError(this, "页面加载失败", text, url, ErrorOverlayUpdateKind.NONE, null, null, null, 0);
    }

    public void clearDeferredMainFrameError(String reason) {
        PendingMainFrameError deferred = deferredError;
        // Nothing is logged when no error was deferred.
        if (deferred != null) {
            deferredError = null;
            Log.i(TAG, "Clearing deferred main-frame error, reason=" + reason + " pageGeneration=" + deferred.pageGeneration);
        }
    }

    // =====================================================================================
    // Error overlay
    // =====================================================================================

    /**
     * Shows the overlay. Null arguments take their defaults; mask is the callers' Kotlin default
     * mask and adds nothing beyond that. Without an action the generic retry is offered
     * (canRetry). APK mode starts the APK update check, KERNEL mode the kernel status check.
     */
    public static void showError(MainActivity activity, String title, String message, String url, ErrorOverlayUpdateKind mode, Function0 secondaryAction, String details, Function0 action, int mask) {
        activity.showErrorOverlay(title, message, url, mode, secondaryAction, details, action);
    }

    private void showErrorOverlay(String title, String message, String url, ErrorOverlayUpdateKind mode, Function0 secondaryAction, String details, Function0 action) {
        View overlay = errorOverlay;
        if (overlay == null) {
            return;
        }
        // Whether the overlay was already up decides below if this is a new failure or an update
        // of the current one.
        boolean wasVisible = overlay.getVisibility() == View.VISIBLE;
        // The overlay ends the automatic checks and recovery rounds; its buttons take over.
        nextForegroundToken();
        pendingLaunchToken = 0L;
        // A pending silent refresh is removed as well.
        Runnable silent = pendingSilentRefresh;
        pendingSilentRefresh = null;
        if (silent != null) {
            mainHandler.removeCallbacks(silent);
        }
        ErrorOverlayUpdateKind newMode = mode != null ? mode : ErrorOverlayUpdateKind.NONE;
        errorTitle = title != null ? title : "页面加载失败";
        errorMessage = message != null ? message : "";
        errorUrl = url;
        errorDetails = details;
        kernelMode = newMode;
        errorAction = action;
        errorSecondaryAction = secondaryAction;
        // Labels follow the actions given. Without a primary action the generic retry button is
        // offered instead (canRetry).
        errorActionLabel = action != null ? "重新加载" : null;
        secondaryActionLabel = secondaryAction != null ? "在浏览器中打开" : null;
        canRetry = action == null;
        // A new appearance restarts the failure clock and forgets earlier update results; an
        // update of a visible overlay keeps them.
        if (!wasVisible) {
            firstFailureTime = SystemClock.elapsedRealtime();
            apkUpdateEvaluation = null;
            kernelUpdateEvaluation = null;
        }
        overlay.setVisibility(View.VISIBLE);
        refreshWebViewVisibility();
        refreshErrorPanel();
        mainHandler.post(new MainActivityUiRunnable(this, 0));
        if (newMode == ErrorOverlayUpdateKind.APK) {
            NativeWebViewHolder holder = webViewHolder;
            // APK manifest candidates are built from the live page URL (or the given URL when
            // there is no holder), the manifest path and the app hosts. They are checked on the
            // background thread together with the overlay's failure time.
            List candidates = AppUrls.buildCandidateUrls(holder != null ? holder.currentUrl() : url, APK_MANIFEST_PATH, AppUrls.primaryHosts, AppUrls.fallbackHosts, false);
            backgroundExecutor.execute(new ErrorOverlayUpdateTask(this, candidates, getPackageName(), firstFailureTime));
        } else if (newMode == ErrorOverlayUpdateKind.KERNEL) {
            // A new sequence for this kernel check, and progress polling restarted under a new
            // poll generation.
            long sequence = ++kernelInstallSequence;
            backgroundExecutor.execute(new GenerationGuardedTask(this, sequence, errorUrl, 0));
            startKernelProgressPolling();
        }
    }

    /** Hides the overlay and forgets everything it showed. */
    public void resetErrorOverlay() {
        View overlay = errorOverlay;
        if (overlay != null) {
            // Hidden first, so the visibility refresh at the end shows the WebView again.
            overlay.setVisibility(View.GONE);
        }
        kernelMode = ErrorOverlayUpdateKind.NONE;
        errorUrl = null;
        errorTitle = "";
        errorMessage = "";
        errorDetails = null;
        apkUpdateEvaluation = null;
        kernelUpdateEvaluation = null;
        errorAction = null;
        errorSecondaryAction = null;
        kernelAction = null;
        apkDownloadAction = null;
        errorActionLabel = null;
        secondaryActionLabel = null;
        canRetry = false;
        firstFailureTime = 0L;
        // Clearing startupPromptShown allows the start-up chain to be restarted. The poll
        // generation bump outdates a running KernelProgressPoller.
        startupPromptShown = false;
        kernelPollGeneration++;
        refreshWebViewVisibility();
    }

    /** Redraws the overlay from its state (texts, APK section, kernel section, buttons). */
    public void refreshErrorPanel() {
        // The views may not exist yet.
        if (errorTitleView == null) {
            return;
        }
        errorTitleView.setText(errorTitle);
        setTextOrHide(errorMessageView, errorMessage);
        setTextOrHide(errorUrlView, errorUrl);
        setTextOrHide(errorDetailsView, errorDetails);
        retryButton.setVisibility(canRetry ? View.VISIBLE : View.GONE);
        // Buttons without an action are hidden; their fallback labels matter only when shown.
        setButton(errorActionButton, errorAction != null, errorActionLabel != null ? errorActionLabel : "继续");
        setButton(secondaryActionButton, errorSecondaryAction != null, secondaryActionLabel != null ? secondaryActionLabel : "取消");

        ErrorOverlayApkUpdateEvaluation apk = apkUpdateEvaluation;
        // The APK section shows in APK mode, or in any mode once an evaluation exists.
        boolean apkShown = kernelMode == ErrorOverlayUpdateKind.APK || apk != null;
        apkSection.setVisibility(apkShown ? View.VISIBLE : View.GONE);
        apkStatusView.setText(apk != null ? apk.statusMessage : "正在检查 APK 更新…");
        String downloadUrl = apk != null ? apk.downloadUrl : null;
        // The download action is rebuilt on every redraw from the evaluation. A blank URL leaves
        // the button hidden, and a required update changes its label.
        apkDownloadAction = downloadUrl != null && !isBlank(downloadUrl) ? new NavigationTask(this, downloadUrl, 1) : null;
        setButton(apkDownloadButton, apkDownloadAction != null, apk != null && apk.forceUpdate ? "立即更新（必需）" : "下载新版 APK");

        boolean kernelShown = kernelMode == ErrorOverlayUpdateKind.KERNEL;
        kernelSection.setVisibility(kernelShown ? View.VISIBLE : View.GONE);
        ErrorOverlayKernelUpdateEvaluation state = kernelUpdateEvaluation;
        kernelStatusView.setText(state != null ? state.statusMessage : "正在检查 WebView 内核…");
        RecoveryAction action = state != null ? state.actionKind : RecoveryAction.NONE;
        String actionLabel = state != null ? state.actionLabel : null;
        // When the evaluation gives no action, a running upgraded kernel while the system WebView
        // is chosen offers a restart.
        if (action == RecoveryAction.NONE && kernelShown && isKernelRestartNeeded()) {
            action = RecoveryAction.RESTART;
            actionLabel = "重启应用";
        }
        // Each kernel action maps to a MainActivityCommand mode: PREPARE to 8, RESTORE to 9 and
        // RESTART to 6, the mode system.restartApp also runs. Outside KERNEL mode there is none.
        if (!kernelShown) {
            kernelAction = null;
        } else if (action == RecoveryAction.PREPARE) {
            kernelAction = new MainActivityCommand(this, 8);
        } else if (action == RecoveryAction.RESTORE) {
            kernelAction = new MainActivityCommand(this, 9);
        } else if (action == RecoveryAction.RESTART) {
            kernelAction = new MainActivityCommand(this, 6);
        } else {
            kernelAction = null;
        }
        setButton(kernelActionButton, kernelAction != null, actionLabel != null ? actionLabel : defaultActionLabel(action));
        // Install button only in KERNEL mode with a downloaded kernel APK ready.
        kernelInstallApkButton.setVisibility(kernelShown && hasReadyKernelApk() ? View.VISIBLE : View.GONE);
        if (kernelShown) {
            updateKernelModeViews(this);
            updateKernelProgress(WebViewKernelManager.progress);
        }
    }

    private static String defaultActionLabel(RecoveryAction action) {
        switch (action) {
            case PREPARE:
                return "准备最新内核";
            case RESTORE:
                return "切回系统 WebView";
            case RESTART:
                return "重启应用";
            default:
                return "";
        }
    }

    private boolean isKernelRestartNeeded() {
        // Running on the upgraded kernel while the system WebView is chosen takes a restart.
        return WebViewKernelManager.isUpgraded() && WebViewKernelManager.isSystemKernelForced(getApplication());
    }

    /**
     * A failed lookup counts as no APK, so the install button stays hidden.
     */
    private boolean hasReadyKernelApk() {
        try {
            return WebViewKernelManager.getReadyKernel(getApplication()) != null;
        } catch (RuntimeException e) {
            Log.w(TAG, "Failed to look up the downloaded kernel APK", e);
            return false;
        }
    }

    private static void setTextOrHide(TextView view, String text) {
        if (text == null || isBlank(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    private static void setButton(MaterialButton button, boolean shown, String label) {
        button.setText(label);
        button.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public void setKernelUpdateEvaluation(ErrorOverlayKernelUpdateEvaluation state) {
        kernelUpdateEvaluation = state;
        refreshErrorPanel();
    }

    // =====================================================================================
    // Kernel overlay
    // =====================================================================================

    /**
     * The start-up prompt for an outdated system WebView, shown instead of the page: continue
     * with the kernel upgrade (prepared in the background) or continue without it.
     */
    public void showKernelStartupPrompt(NativeWebViewProviderInfo info, String url, boolean retryable, boolean kernelChoice, String title, String message, MainActivityCommand onContinue) {
        if (info != null) {
            webViewProviderInfo = info;
        }
        // The secondary button continues without the upgrade. The primary one stores the choice,
        // queues a forced preparation on the start-up channel, then continues the same way as
        // accept.
        StartupCallback skip = new StartupCallback(false, this, onContinue);
        StartupCallback accept = new StartupCallback(true, this, onContinue);
        Function0 installAndContinue = () -> {
            forceKernelUpdate = true;
            prepareKernelInBackground(KERNEL_CHANNEL_STARTUP, true);
            return accept.invoke();
        };
        String details = info == null ? null
                : "WebView " + (info.displayName != null ? info.displayName : info.packageName) + " " + info.versionName
                + (info.recommendedMajorVersion != null ? "（建议 " + info.recommendedMajorVersion + " 及以上）" : "");
        // The KERNEL section appears only when the caller offers the kernel choice.
        showErrorOverlay(title, message, url, kernelChoice ? ErrorOverlayUpdateKind.KERNEL : ErrorOverlayUpdateKind.NONE, skip, details, installAndContinue);
        startupPromptShown = true;
        // showErrorOverlay set canRetry and the labels from its arguments; the prompt overrides
        // them and redraws.
        canRetry = retryable;
        errorActionLabel = "升级内核并继续";
        secondaryActionLabel = "暂不升级，继续使用";
        refreshErrorPanel();
    }

    private void prepareKernelInBackground(String channel, boolean force) {
        // Queued behind an install already running: the choice is stored even then.
        long epoch = ++kernelEpoch;
        // The new epoch is handed to the callback of this request.
        backgroundExecutor.execute(new PrepareKernelTask(getApplication(), channel, force, new ErrorOverlayCallback(epoch, this)));
    }

    /**
     * Prepares the compatible kernel with progress on the overlay. allowSystemFallback = true is
     * the automatic offer (the system WebView stays if nothing newer is needed); false forces it.
     */
    public void startKernelInstall(String url, boolean allowSystemFallback) {
        if (url != null) {
            errorUrl = url;
        }
        kernelMode = ErrorOverlayUpdateKind.KERNEL;
        View overlay = errorOverlay;
        // An overlay not yet visible opens as a plain kernel panel with a fresh failure time; a
        // visible one keeps its texts.
        if (overlay != null && overlay.getVisibility() != View.VISIBLE) {
            firstFailureTime = SystemClock.elapsedRealtime();
            errorTitle = "WebView 内核";
            errorMessage = "";
            overlay.setVisibility(View.VISIBLE);
            refreshWebViewVisibility();
        }
        long epoch = ++kernelEpoch;
        // Forced by the user's start-up choice or by a caller that rules out the system fallback.
        boolean force = forceKernelUpdate || !allowSystemFallback;
        kernelUpdateEvaluation = new ErrorOverlayKernelUpdateEvaluation("正在准备最新内核…", RecoveryAction.NONE, null);
        Log.i(TAG, "Starting kernel install, force=" + force + " epoch=" + epoch);
        backgroundExecutor.execute(new PrepareKernelTask(getApplication(), KERNEL_CHANNEL_OVERLAY, force, new ErrorOverlayCallback(epoch, this)));
        refreshErrorPanel();
        // The toggle and the source button are disabled while the install runs, and polling
        // starts.
        setKernelModeEnabled(false);
        startKernelProgressPolling();
    }

    private void startKernelProgressPolling() {
        // A new poll generation outdates any earlier poller.
        long poll = ++kernelPollGeneration;
        mainHandler.post(new KernelProgressPoller(poll, this));
    }

    /** Maps a kernel status to the overlay's kernel text and action. */
    public ErrorOverlayKernelUpdateEvaluation buildKernelState(KernelPrepareResult status) {
        // Checks run in order, and the first match wins: upgrade_available, then a needed restart,
        // then a ready upgraded kernel, then failure. Anything else is informational with no
        // action.
        String state = status.state != null ? status.state : "";
        String message = status.message != null && !isBlank(status.message) ? status.message : null;
        if (state.equals("upgrade_available")) {
            return new ErrorOverlayKernelUpdateEvaluation(message != null ? message : "系统 WebView 偏旧，可准备最新内核。", RecoveryAction.PREPARE, "准备最新内核");
        }
        if (status.requiresRestart) {
            return new ErrorOverlayKernelUpdateEvaluation(message != null ? message : "最新内核已就绪，重启后生效。", RecoveryAction.RESTART, "重启应用");
        }
        if (status.ready && WebViewKernelManager.isUpgraded()) {
            String version = status.versionName != null ? " " + status.versionName : "";
            return new ErrorOverlayKernelUpdateEvaluation(message != null ? message : "正在使用最新内核" + version + "。", RecoveryAction.RESTORE, "切回系统 WebView");
        }
        if (!status.ready && state.equals("failed")) {
            return new ErrorOverlayKernelUpdateEvaluation(message != null ? message : "准备最新内核失败。", RecoveryAction.PREPARE, "重新准备");
        }
        return new ErrorOverlayKernelUpdateEvaluation(message != null ? message : (status.ready ? "内核状态正常。" : "内核状态：" + state));
    }

    /** Shows the kernel install progress (stage, message, percentage or indeterminate). */
    public void updateKernelProgress(KernelProgressState progress) {
        if (kernelProgressBar == null) {
            return;
        }
        if (progress == null || !progress.active) {
            kernelProgressBar.setVisibility(View.GONE);
            kernelProgressView.setVisibility(View.GONE);
            return;
        }
        Integer percentage = progress.percentage;
        // No percentage means indeterminate. Example: stage S with no message and 42 → bar at 42
        // and text "S 42%". Values outside 0..100 are clamped for the bar only, not for the text.
        boolean indeterminate = progress.indeterminate || percentage == null;
        kernelProgressBar.setIndeterminate(indeterminate);
        if (!indeterminate) {
            kernelProgressBar.setProgress(Math.max(0, Math.min(100, percentage.intValue())));
        }
        kernelProgressBar.setVisibility(View.VISIBLE);
        String text = progress.message != null && !isBlank(progress.message) ? progress.message : progress.stage;
        if (!indeterminate) {
            text = text + " " + percentage + "%";
        }
        kernelProgressView.setText(text);
        kernelProgressView.setVisibility(View.VISIBLE);
    }

    /** Redraws the system/compat toggle and the source label from the stored choice. */
    public static void updateKernelModeViews(MainActivity activity) {
        MaterialButtonToggleGroup toggle = activity.kernelModeToggle;
        if (toggle == null) {
            return;
        }
        Application application = activity.getApplication();
        // The compat button is wanted after the start-up choice or when the compat kernel is
        // forced.
        boolean compat = activity.forceKernelUpdate || WebViewKernelManager.isCompatKernelForced(application);
        int wanted = compat ? activity.errorKernelModeCompatButton.getId() : activity.kernelModeSystemButton.getId();
        boolean restoring = activity.suppressKernelSwitchEvents;
        // KernelSwitchListener ignores the events of this programmatic check.
        activity.suppressKernelSwitchEvents = true;
        try {
            // check is called only when the wanted button is not already checked.
            if (toggle.getCheckedButtonId() != wanted) {
                toggle.check(wanted);
            }
        } finally {
            // The previous flag value is restored, so a caller that had suppression on keeps it.
            activity.suppressKernelSwitchEvents = restoring;
        }
        String source = WebViewKernelManager.getSourcePreference(application);
        // Source preference "installed" or "local" gets its own label; any other value shows the
        // automatic label.
        String label = "installed".equals(source) ? "已安装的内核" : "local".equals(source) ? "本地内核文件" : "自动";
        activity.kernelSourceButton.setText("内核来源：" + label);
        // Switching stays disabled while kernel progress is active.
        activity.setKernelModeEnabled(!WebViewKernelManager.progress.active);
    }

    public void setKernelModeEnabled(boolean enabled) {
        if (kernelModeToggle == null) {
            return;
        }
        kernelModeToggle.setEnabled(enabled);
        kernelModeSystemButton.setEnabled(enabled);
        errorKernelModeCompatButton.setEnabled(enabled);
        kernelSourceButton.setEnabled(enabled);
    }

    /**
     * Once per activity: a system WebView too old to run the page gets the kernel overlay; an
     * outdated one is only logged (the start-up prompt already offered the upgrade).
     */
    public void checkLegacyWebViewVersion() {
        if (legacyWebViewChecked) {
            return;
        }
        legacyWebViewChecked = true;
        // Read lazily when the start-up prompt did not supply it, and cached for later calls.
        NativeWebViewProviderInfo info = webViewProviderInfo;
        if (info == null) {
            info = WebViewEnvironment.readWebViewInfo(this);
            webViewProviderInfo = info;
        }
        // Nothing to check without provider info, or when the upgraded kernel runs or the system
        // kernel is chosen.
        if (info == null || WebViewKernelManager.isUpgraded() || WebViewKernelManager.isSystemKernelForced(getApplication())) {
            return;
        }
        Integer major = info.majorVersion;
        // Example: major 69 (< 70), no overlay up and no install running shows the KERNEL overlay.
        // A provider that is recent enough but older than recommended is only logged.
        if (major != null && major.intValue() < MIN_SUPPORTED_WEBVIEW_MAJOR && !isOverlayVisible() && !kernelInstalling) {
            Log.w(TAG, "System WebView " + info.versionName + " is below the supported major " + MIN_SUPPORTED_WEBVIEW_MAJOR);
            showError(this, "系统 WebView 版本过旧", "当前系统 WebView（" + info.versionName + "）无法正常显示页面，可切换最新内核。", errorUrl != null ? errorUrl : currentPageUrl(), ErrorOverlayUpdateKind.KERNEL, null, null, null, 0);
        } else if (WebViewEnvironment.isOutdatedProvider(info)) {
            Log.i(TAG, "System WebView " + info.versionName + " is older than recommended");
        }
    }

    private String currentPageUrl() {
        NativeWebViewHolder holder = webViewHolder;
        String url = holder != null ? sanitizeUrl(holder.currentUrl()) : null;
        return url != null ? url : fallbackUrl();
    }

    /** Reads the APK update manifest (see fetchManifest) against the installed version. */
    public ErrorOverlayApkUpdateEvaluation parseUpdateInfo(String json) throws JSONException {
        JSONObject manifest = new JSONObject(json);
        // The name falls back to "version". A manifest with neither a name nor a non-negative
        // versionCode is rejected.
        String latest = optText(manifest, "versionName");
        if (latest.isEmpty()) {
            latest = optText(manifest, "version");
        }
        long latestCode = manifest.optLong("versionCode", -1L);
        if (latest.isEmpty() && latestCode < 0L) {
            throw new JSONException("Manifest has no version");
        }
        String downloadUrl = optText(manifest, "downloadUrl");
        if (downloadUrl.isEmpty()) {
            downloadUrl = optText(manifest, "url");
        }
        String current = AppUrls.getVersionName(this);
        long currentCode = installedVersionCode();
        boolean newer;
        // Codes win when both are known: latest 42 against installed 41 is newer. Otherwise names
        // go through compareVersions, e.g. "1.10" against "1.9" is newer.
        if (latestCode >= 0L && currentCode >= 0L) {
            newer = latestCode > currentCode;
        } else {
            newer = compareVersions(latest, current) > 0;
        }
        long minCode = manifest.optLong("minVersionCode", -1L);
        String minVersion = optText(manifest, "minVersionName");
        // Forced when the manifest says so, or when the installed code or name is below the given
        // minimum.
        boolean force = manifest.optBoolean("forceUpdate", false)
                || (minCode >= 0L && currentCode >= 0L && currentCode < minCode)
                || (!minVersion.isEmpty() && compareVersions(current, minVersion) < 0);
        String shown = latest.isEmpty() ? String.valueOf(latestCode) : latest;
        // Not newer: the current version is shown and no download is offered, even if force held.
        if (!newer) {
            return new ErrorOverlayApkUpdateEvaluation("当前已是最新版本 " + current, null, false);
        }
        String text = force ? "发现新版本 " + shown + "，需要更新后才能继续使用。" : "发现新版本 " + shown + "，建议更新。";
        return new ErrorOverlayApkUpdateEvaluation(text, downloadUrl.isEmpty() ? null : downloadUrl, force);
    }

    private long installedVersionCode() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getLongVersionCode from API 28, the int versionCode before it. A failure gives -1,
            // which sends parseUpdateInfo to name comparison.
            return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return -1L;
        }
    }

    /** Compares dotted versions numerically part by part ("1.10" > "1.9"); text parts count as 0. */
    private static int compareVersions(String a, String b) {
        // Splits on dot, dash, plus and space. Missing parts count as 0, so "1" equals "1.0" and
        // "2.0-beta" compares as 2, 0, 0.
        String[] left = (a == null ? "" : a).split("[.\\-+ ]");
        String[] right = (b == null ? "" : b).split("[.\\-+ ]");
        int length = Math.max(left.length, right.length);
        for (int i = 0; i < length; i++) {
            long l = i < left.length ? leadingNumber(left[i]) : 0L;
            long r = i < right.length ? leadingNumber(right[i]) : 0L;
            if (l != r) {
                return l < r ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Digits before the first non-digit, at most 18 of them so the value stays below
     * Long.MAX_VALUE: "12rc" gives 12, "rc1" gives 0.
     */
    private static long leadingNumber(String part) {
        long value = 0L;
        for (int i = 0; i < part.length() && i < 18; i++) {
            char c = part.charAt(i);
            if (c < '0' || c > '9') {
                break;
            }
            value = value * 10 + (c - '0');
        }
        return value;
    }

    /**
     * GETs each URL in turn and returns the first JSON answer. When key names an object member of
     * the answer, that member is returned (a manifest keyed by package name); otherwise the whole
     * answer. Runs on a background thread; throws when no source gives JSON.
     */
    public static String fetchManifest(List urls, String key) throws IOException {
        if (urls == null || urls.isEmpty()) {
            throw new IOException("No manifest sources");
        }
        IOException last = null;
        for (Object item : urls) {
            String source = item == null ? null : item.toString();
            // A source that is not an absolute http(s) URL is skipped but kept as the last error.
            if (source == null || !(source.startsWith("https://") || source.startsWith("http://"))) {
                last = new IOException("Unsupported manifest source: " + source);
                continue;
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(source).openConnection();
                connection.setConnectTimeout(MANIFEST_CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(MANIFEST_READ_TIMEOUT_MS);
                connection.setUseCaches(false);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Cache-Control", "no-cache");
                // Only 2xx answers are read; any other code moves on to the next source.
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    last = new IOException("HTTP " + code + " from " + urlLabel(source));
                    continue;
                }
                String body;
                try (InputStream input = connection.getInputStream()) {
                    body = readLimited(input);
                }
                // The first parseable answer is returned. A body that is not JSON records its
                // error, and the loop goes on.
                return selectManifest(body, key);
            } catch (JSONException e) {
                last = new IOException("Invalid manifest from " + urlLabel(source) + ": " + e.getMessage(), e);
            } catch (IOException e) {
                last = e;
            } finally {
                // Each connection is disconnected whatever the outcome.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // Every source failed: the last failure is thrown.
        throw last != null ? last : new IOException("No manifest source answered");
    }

    private static String readLimited(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        // The total is checked before each chunk is written, so at most MAX_MANIFEST_BYTES are
        // buffered. The body is decoded as UTF-8.
        for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
            total += read;
            if (total > MAX_MANIFEST_BYTES) {
                throw new IOException("Manifest larger than " + MAX_MANIFEST_BYTES + " bytes");
            }
            output.write(buffer, 0, read);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String selectManifest(String body, String key) throws JSONException {
        String trimmed = body.trim();
        // A keyed member is returned only when it is an object or array; otherwise, or with no
        // key, the whole trimmed body is returned. Scalar JSON is rejected.
        Object value = new JSONTokener(trimmed).nextValue();
        if (value instanceof JSONObject) {
            if (key != null && !isBlank(key)) {
                Object entry = ((JSONObject) value).opt(key);
                if (entry instanceof JSONObject || entry instanceof JSONArray) {
                    return entry.toString();
                }
            }
            return trimmed;
        }
        if (value instanceof JSONArray) {
            return trimmed;
        }
        throw new JSONException("Manifest is not a JSON object or array");
    }

    /** Only scheme, host, port and path of a URL go into messages. */
    private static String urlLabel(String url) {
        try {
            Uri uri = Uri.parse(url);
            // Query and fragment are left out of the label; a parse failure gives "?".
            return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "") + uri.getPath();
        } catch (RuntimeException e) {
            return "?";
        }
    }

    // =====================================================================================
    // Health probe
    // =====================================================================================

    /**
     * Script whose evaluateJavascript result is the page's health report (an object with ok and
     * the values ForegroundHealthSnapshot takes). Page globals read: __miyuDocumentId,
     * __miyuRouteReady {href, nonce}, __miyuStartupState, __miyuStartupWatchdog {active,
     * deadline | remainingMs, phase}, __miyuStartupFailure / __miyuLastStartupFailure {reason,
     * phase}, __miyuRuntimeState, __miyuRuntimeFailure / __miyuLastRuntimeFailure {reason},
     * __miyuNativeLifecycleState (set by buildLifecycleScript), and the injected __miyuHtmlSource,
     * __miyuHtmlVersion, __miyuNativeBootstrapState. The root is #root, else body.
     */
    public static String buildHealthProbeScript(boolean afterRecovery) {
        // Up to 400 descendants of the root are checked for a non-empty box that is not hidden; a
        // root holding only text counts as one visible item. The centre hit test tells whether the
        // middle of the viewport lands on root content. Watchdog time left is deadline minus now,
        // or remainingMs, and any exception returns {ok: false, error}.
        return "(function () {\n"
                + "  try {\n"
                + "    var text = function (v) { return v === undefined || v === null ? '' : String(v); };\n"
                + "    var num = function (v) { var n = Number(v); return isFinite(n) ? n : 0; };\n"
                + "    var doc = document;\n"
                + "    var root = doc.getElementById('root') || doc.body;\n"
                + "    var rect = root ? root.getBoundingClientRect() : { width: 0, height: 0 };\n"
                + "    var style = root ? getComputedStyle(root) : null;\n"
                + "    var visibleCount = 0;\n"
                + "    if (root) {\n"
                + "      var nodes = root.querySelectorAll('*');\n"
                + "      for (var i = 0; i < nodes.length && i < 400; i++) {\n"
                + "        var r = nodes[i].getBoundingClientRect();\n"
                + "        if (r.width > 0 && r.height > 0) { var s = getComputedStyle(nodes[i]); if (s.visibility !== 'hidden' && s.display !== 'none') visibleCount++; }\n"
                + "      }\n"
                + "      if (visibleCount === 0 && root.textContent && root.textContent.trim() && rect.width > 0 && rect.height > 0) visibleCount = 1;\n"
                + "    }\n"
                + "    var centerHit = false;\n"
                + "    try { var hit = doc.elementFromPoint(innerWidth / 2, innerHeight / 2); centerHit = !!(hit && root && (hit === root || root.contains(hit))); } catch (hitError) {}\n"
                + "    var ready = window.__miyuRouteReady;\n"
                + "    var watchdog = window.__miyuStartupWatchdog;\n"
                + "    var remaining = 0;\n"
                + "    if (watchdog) { remaining = watchdog.deadline ? Math.max(0, num(watchdog.deadline) - Date.now()) : num(watchdog.remainingMs); }\n"
                + "    var failure = window.__miyuStartupFailure || {};\n"
                + "    var lastFailure = window.__miyuLastStartupFailure || {};\n"
                + "    var runtimeFailure = window.__miyuRuntimeFailure || {};\n"
                + "    var lastRuntimeFailure = window.__miyuLastRuntimeFailure || {};\n"
                + "    var boot = window.__miyuNativeBootstrapState || {};\n"
                + "    var controller = navigator.serviceWorker && navigator.serviceWorker.controller;\n"
                + "    var startup = window.__miyuStartupState;\n"
                + "    return {\n"
                + "      ok: true,\n"
                + "      probe: " + (afterRecovery ? "'recovery'" : "'foreground'") + ",\n"
                + "      href: location.href,\n"
                + "      documentId: text(window.__miyuDocumentId),\n"
                + "      routeReadinessSupported: !!ready,\n"
                + "      routeReadyHref: ready ? text(ready.href) : '',\n"
                + "      routeReadyNonce: ready ? num(ready.nonce) : 0,\n"
                + "      readyState: text(doc.readyState),\n"
                + "      startupState: startup ? text(startup) : (doc.readyState === 'loading' ? 'loading' : 'ready'),\n"
                + "      startupWatchdogAvailable: !!watchdog,\n"
                + "      startupWatchdogActive: !!(watchdog && watchdog.active),\n"
                + "      startupWatchdogRemainingMs: remaining,\n"
                + "      startupWatchdogPhase: watchdog ? text(watchdog.phase) : '',\n"
                + "      htmlSource: text(window.__miyuHtmlSource),\n"
                + "      htmlVersion: text(window.__miyuHtmlVersion),\n"
                + "      serviceWorkerControllerUrl: controller ? text(controller.scriptURL) : '',\n"
                + "      nativeSwCleanupStatus: text(boot.status),\n"
                + "      nativeSwCleanupError: text(boot.error),\n"
                + "      rootChildren: root ? root.children.length : 0,\n"
                + "      rootRendered: !!(root && rect.width > 0 && rect.height > 0 && style && style.display !== 'none' && style.visibility !== 'hidden'),\n"
                + "      rootVisibleContentCount: visibleCount,\n"
                + "      rootBoundsWidth: rect.width,\n"
                + "      rootBoundsHeight: rect.height,\n"
                + "      rootDisplay: style ? style.display : '',\n"
                + "      rootVisibility: style ? style.visibility : '',\n"
                + "      rootOpacity: style ? num(style.opacity) : 0,\n"
                + "      centerHitRootContent: centerHit,\n"
                + "      viewportWidth: num(window.innerWidth),\n"
                + "      viewportHeight: num(window.innerHeight),\n"
                + "      documentHidden: doc.visibilityState === 'hidden' || doc.hidden === true,\n"
                + "      rawDocumentHidden: doc.hidden === true,\n"
                + "      nativeLifecycleState: text(window.__miyuNativeLifecycleState),\n"
                + "      startupFailureReason: text(failure.reason),\n"
                + "      startupFailurePhase: text(failure.phase),\n"
                + "      lastStartupFailureReason: text(lastFailure.reason),\n"
                + "      lastStartupFailurePhase: text(lastFailure.phase),\n"
                + "      runtimeState: text(window.__miyuRuntimeState),\n"
                + "      runtimeFailureReason: text(runtimeFailure.reason),\n"
                + "      lastRuntimeFailureReason: text(lastRuntimeFailure.reason)\n"
                + "    };\n"
                + "  } catch (error) {\n"
                + "    return { ok: false, error: String(error && error.message || error) };\n"
                + "  }\n"
                + "})();";
    }

    /** Turns a report of buildHealthProbeScript into a snapshot; the expected HTML version is ours. */
    public ForegroundHealthSnapshot parseHealthReport(JSONObject report) {
        // Missing or null keys fall back to empty text, 0, 0.0 or false. The app's version name is
        // passed as the expected HTML version.
        return new ForegroundHealthSnapshot(
                optText(report, "href"),
                optText(report, "documentId"),
                optText(report, "routeReadyHref"),
                report.optLong("routeReadyNonce", 0L),
                report.optBoolean("routeReadinessSupported", false),
                optText(report, "readyState"),
                optText(report, "startupState"),
                report.optBoolean("startupWatchdogAvailable", false),
                report.optBoolean("startupWatchdogActive", false),
                report.optLong("startupWatchdogRemainingMs", 0L),
                optText(report, "startupWatchdogPhase"),
                optText(report, "htmlSource"),
                optText(report, "htmlVersion"),
                AppUrls.getVersionName(this),
                optText(report, "serviceWorkerControllerUrl"),
                optText(report, "nativeSwCleanupStatus"),
                optText(report, "nativeSwCleanupError"),
                report.optInt("rootChildren", 0),
                report.optBoolean("rootRendered", false),
                report.optInt("rootVisibleContentCount", 0),
                optNumber(report, "rootBoundsWidth"),
                optNumber(report, "rootBoundsHeight"),
                optText(report, "rootDisplay"),
                optText(report, "rootVisibility"),
                optNumber(report, "rootOpacity"),
                report.optBoolean("centerHitRootContent", false),
                optNumber(report, "viewportWidth"),
                optNumber(report, "viewportHeight"),
                report.optBoolean("documentHidden", false),
                report.optBoolean("rawDocumentHidden", false),
                optText(report, "nativeLifecycleState"),
                optText(report, "startupFailureReason"),
                optText(report, "startupFailurePhase"),
                optText(report, "lastStartupFailureReason"),
                optText(report, "lastStartupFailurePhase"),
                optText(report, "runtimeState"),
                optText(report, "runtimeFailureReason"),
                optText(report, "lastRuntimeFailureReason"));
    }

    private static String optText(JSONObject object, String key) {
        Object value = object.opt(key);
        // Missing or JSON null gives empty text; anything else gives its toString.
        return value == null || value == JSONObject.NULL ? "" : value.toString();
    }

    private static double optNumber(JSONObject object, String key) {
        // Non-numbers and NaN give 0.0.
        double value = object.optDouble(key, 0.0d);
        return Double.isNaN(value) ? 0.0d : value;
    }

    /** Milliseconds left on the page's own startup watchdog, or null without an active one. */
    public Long computeWatchdogDeadline(ForegroundHealthSnapshot snapshot) {
        // Example: 1200 ms left on an active watchdog gives 1450 ms; an inactive or expired one
        // gives null.
        if (snapshot.startupWatchdogAvailable && snapshot.startupWatchdogActive && snapshot.startupWatchdogRemainingMs > 0L) {
            return Long.valueOf(snapshot.startupWatchdogRemainingMs + WATCHDOG_GRACE_MS);
        }
        return null;
    }

    /** A startup failure caused by a lazily loaded chunk or module, which a reload can fix. */
    public static boolean isRecoverableChunkError(ForegroundHealthSnapshot snapshot) {
        String[] reasons = {snapshot.startupFailureReason, snapshot.lastStartupFailureReason, snapshot.runtimeFailureReason, snapshot.lastRuntimeFailureReason};
        for (String reason : reasons) {
            if (reason == null || isBlank(reason)) {
                continue;
            }
            // Matched case-insensitively against fixed fragments in all four failure reasons;
            // blank reasons are skipped.
            String lower = reason.toLowerCase(Locale.ROOT);
            if (lower.contains("chunk") || lower.contains("dynamically imported module") || lower.contains("importing a module script")
                    || lower.contains("failed to fetch dynamically") || lower.contains("module script")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unwraps an evaluateJavascript result: an object as JSON, or a JSON string holding one.
     * Null when the result is empty, "null" or not an object.
     */
    public static JSONObject parseJsonObject(String jsResult) {
        if (jsResult == null) {
            return null;
        }
        // evaluateJavascript returns the result JSON-encoded. A page that returned
        // JSON.stringify(obj) arrives as a quoted string and is decoded twice, and any parse error
        // gives null.
        String text = jsResult.trim();
        if (text.isEmpty() || text.equals("null") || text.equals("undefined")) {
            return null;
        }
        try {
            Object value = new JSONTokener(text).nextValue();
            if (value instanceof String) {
                String inner = ((String) value).trim();
                if (inner.isEmpty()) {
                    return null;
                }
                value = new JSONTokener(inner).nextValue();
            }
            return value instanceof JSONObject ? (JSONObject) value : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /** TRUE iff the page's back handler reported that it handled the back step. */
    public static Boolean parseHandledResult(String jsResult) {
        if (jsResult == null) {
            return Boolean.FALSE;
        }
        String text = jsResult.trim();
        // Only the text true, bare or in quotes, counts. null, false, 1 or anything else give
        // FALSE.
        if (text.startsWith("\"") && text.endsWith("\"") && text.length() >= 2) {
            text = text.substring(1, text.length() - 1).trim();
        }
        return Boolean.valueOf(text.equals("true"));
    }

    /** Body of the lifecycle notification; callers wrap it in a function. */
    public static String buildLifecycleScript(String state) {
        // The state is quoted as a JS string. The global is set before the event, and if the
        // CustomEvent constructor throws, a plain event without detail is sent.
        String quoted = JSONObject.quote(state);
        return "window.__miyuNativeLifecycleState = " + quoted + ";\n"
                + "try {\n"
                + "  window.dispatchEvent(new CustomEvent('miyu:native-lifecycle', { detail: { state: " + quoted + ", timestamp: Date.now() } }));\n"
                + "} catch (error) {\n"
                + "  try { window.dispatchEvent(new Event('miyu:native-lifecycle')); } catch (fallbackError) {}\n"
                + "}";
    }

    private void dispatchLifecycleState(NativeWebViewHolder holder, String state) {
        // Wrapped in a function so its variables stay local. No callback is passed, so the result
        // is ignored.
        holder.evaluateScript("(function () { " + buildLifecycleScript(state) + " })();", null);
    }

    // =====================================================================================
    // URLs
    // =====================================================================================

    /** True for the native boot page (the page before the app page is loaded). */
    public static boolean isNativeBootUrl(String url) {
        Uri uri = parseUri(url);
        return uri != null && AppUrls.isNativeBootUri(uri);
    }

    /** True for an app page (https://main.example/app/…). */
    public static boolean isAppUrl(String url) {
        Uri uri = parseUri(url);
        return uri != null && AppUrls.isAppUri(uri);
    }

    /**
     * The app URL a page stands for: the URL itself for an app page, the target of a boot page;
     * null for blank, about:blank and any other URL.
     */
    public static String sanitizeUrl(String url) {
        // Blank and about:blank give null, a boot page gives its embedded app target, and any
        // other non-app URL gives null.
        if (url == null || isBlank(url) || url.trim().equals("about:blank")) {
            return null;
        }
        String trimmed = url.trim();
        if (isNativeBootUrl(trimmed)) {
            return AppUrls.extractAppFragment(trimmed);
        }
        return isAppUrl(trimmed) ? trimmed : null;
    }

    private static Uri parseUri(String url) {
        if (url == null || isBlank(url)) {
            return null;
        }
        // A parse failure gives null.
        try {
            return Uri.parse(url.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * True when the URI is not for the WebView: another site, or a scheme apps handle (mailto,
     * tel, intent, market, …). App pages, the boot page and in-page schemes stay inside.
     */
    public boolean isExternalUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        String lower = scheme.toLowerCase(Locale.ROOT);
        // The listed schemes stay in the WebView. http(s) is external only off the app and boot
        // hosts, and every other scheme goes out.
        switch (lower) {
            case "about":
            case "javascript":
            case "data":
            case "blob":
            case "file":
            case "content":
                return false;
            case "http":
            case "https":
                return !AppUrls.isAppUri(uri) && !AppUrls.isNativeBootUri(uri);
            default:
                return true;
        }
    }

    /**
     * Opens the URI outside the app (ACTION_VIEW; intent: URIs are parsed). The app's own scheme
     * is routed into the WebView. Returns whether it was handed on; false when nothing opens it.
     */
    public boolean openExternalUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        // The app's own scheme loads its resolved target in the WebView, or waits in pendingUrl
        // without a holder. One that does not resolve is not handed on.
        if (scheme.equals("exampleapp")) {
            String target = AppUrls.resolveDeepLink(this, uri.toString());
            NativeWebViewHolder holder = webViewHolder;
            if (target != null && holder != null) {
                openAppUrl(holder, target);
                return true;
            }
            if (target != null) {
                pendingUrl = target;
                return true;
            }
            return false;
        }
        Intent intent;
        // intent: URIs are parsed and then limited to browsable targets: the BROWSABLE category is
        // added and any component or selector in the URI is dropped.
        if (scheme.equals("intent")) {
            try {
                intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException | IllegalArgumentException e) {
                Log.w(TAG, "Invalid intent URI", e);
                return false;
            }
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        // NEW_TASK, so the target starts in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            // When nothing opens an intent: URI, its browser_fallback_url extra is tried, and only
            // if it is http(s).
            String fallback = scheme.equals("intent") ? intent.getStringExtra("browser_fallback_url") : null;
            Uri fallbackUri = parseUri(fallback);
            if (fallbackUri != null && ("https".equals(fallbackUri.getScheme()) || "http".equals(fallbackUri.getScheme()))) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, fallbackUri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return true;
                } catch (ActivityNotFoundException | SecurityException ignored) {
                    // Nothing opens the fallback either.
                }
            }
            Log.w(TAG, "No activity opens " + scheme + " URI");
            return false;
        }
    }

    // =====================================================================================
    // Back
    // =====================================================================================

    /**
     * Back: the page's own handler first (window.__miyuHandleBack), then the WebView history,
     * then finish. A page that does not answer within BACK_SCRIPT_TIMEOUT_MS counts as not
     * handling it.
     */
    private void onBackRequested() {
        NativeWebViewHolder holder = webViewHolder;
        // No live page: back leaves the activity.
        if (holder == null || !active) {
            finish();
            return;
        }
        ValueCallbackAdapter adapter = new ValueCallbackAdapter(new BackNavigationCallback(this, holder), this);
        Ref.BooleanRef answered = new Ref.BooleanRef();
        // The timeout and the script's answer share answered, so the adapter runs once. The
        // timeout reports "false", meaning the page did not handle the step.
        Runnable timeout = () -> {
            if (!answered.element) {
                answered.element = true;
                adapter.invoke("false");
            }
        };
        String url = holder.currentUrl();
        if (url == null || isBlank(url) || url.equals("about:blank") || isNativeBootUrl(url)) {
            // No app page to ask.
            timeout.run();
            return;
        }
        // The page gets BACK_SCRIPT_TIMEOUT_MS (600 ms) to answer.
        mainHandler.postDelayed(timeout, BACK_SCRIPT_TIMEOUT_MS);
        holder.evaluateScript("(function () {\n"
                + "  try {\n"
                + "    var handler = window.__miyuHandleBack;\n"
                + "    return typeof handler === 'function' ? handler() === true : false;\n"
                + "  } catch (error) {\n"
                + "    return false;\n"
                + "  }\n"
                + "})();", value -> {
                    // A late answer after the timeout is ignored; an early one removes the
                    // timeout.
                    if (!answered.element) {
                        answered.element = true;
                        mainHandler.removeCallbacks(timeout);
                        adapter.invoke(value);
                    }
                    return Unit.INSTANCE;
                });
    }

    // =====================================================================================
    // Insets
    // =====================================================================================

    /** System bars and cutout (top/bottom/left/right), IME bottom and root height, in pixels. */
    public static InsetsSnapshot computeInsets(WindowInsetsCompat insets, View root) {
        // Bars and cutout are combined into one inset per side; a negative IME bottom is raised to
        // 0.
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
        return new InsetsSnapshot(bars.top, bars.bottom, bars.left, bars.right, Math.max(0, ime.bottom), root.getHeight());
    }

    /** The final insets of a layout pass: kept, pushed to the page and padded into the overlay. */
    public void applyWindowInsets(WindowInsetsCompat insets, View view) {
        InsetsSnapshot snapshot = computeInsets(insets, view);
        lastInsets = snapshot;
        // Marks these as final insets, with the time they were taken.
        lastInsetsReason = "final";
        lastInsetsCommitMs = SystemClock.uptimeMillis();
        ScrollView scroll = errorScrollView;
        if (scroll != null) {
            // The overlay is padded so its content clears the bars, and at the bottom the keyboard
            // when it is taller than the bar.
            scroll.setPadding(snapshot.left, snapshot.top, snapshot.right, Math.max(snapshot.bottom, snapshot.ime));
        }
        pushInsetsToWebView();
    }

    /** window.__miyuSetInsets(top, bottom, left, right, ime, viewportHeight, seq, phase, keyboardState) in CSS px. */
    public void pushInsetsToWebView() {
        NativeWebViewHolder holder = webViewHolder;
        InsetsSnapshot insets = lastInsets;
        if (holder == null || insets == null) {
            return;
        }
        // Pixels become CSS px by dividing by density, and a non-positive density counts as 1.
        // Example at 2.75: a 66 px top inset is sent as 24.
        float density = getResources().getDisplayMetrics().density;
        if (density <= 0f) {
            density = 1f;
        }
        String phase = "intermediate".equals(lastInsetsReason) ? "intermediate" : "final";
        // OPEN for a final IME inset, ANIMATING for an intermediate one, CLOSED with no IME inset.
        String keyboard = insets.ime > 0 ? (phase.equals("intermediate") ? "ANIMATING" : "OPEN") : "CLOSED";
        // The sequence is static and grows with each push, so a pooled page reused by a later
        // activity still sees increasing values.
        long sequence = ++insetsSequence;
        // The call is skipped while the page has no __miyuSetInsets function; the next push sends
        // the then-current values.
        String script = "(function () { if (typeof window.__miyuSetInsets === 'function') { window.__miyuSetInsets("
                + css(insets.top, density) + ", " + css(insets.bottom, density) + ", "
                + css(insets.left, density) + ", " + css(insets.right, density) + ", "
                + css(insets.ime, density) + ", " + css(insets.height, density) + ", "
                + sequence + ", " + JSONObject.quote(phase) + ", " + JSONObject.quote(keyboard) + "); } })();";
        holder.evaluateScript(script, null);
    }

    private static int css(int pixels, float density) {
        // Rounded to the nearest CSS pixel.
        return Math.round(pixels / density);
    }

    // =====================================================================================
    // File chooser and activity results
    // =====================================================================================

    /** The chooser intent for a file input: its own intent, with its accept types and mode. */
    public static Intent buildFileChooserInput(ImageViewStyler request) {
        int mode = request.state;
        // request.state holds the chooser mode, request.imageView the accept types when it is a
        // String array, and request.tint a DeferredAction that builds the WebView's own intent.
        String[] acceptTypes = request.imageView instanceof String[] ? (String[]) request.imageView : new String[0];
        Intent intent = null;
        Object params = request.tint;
        if (params instanceof DeferredAction) {
            try {
                intent = (Intent) ((DeferredAction) params).invoke();
            } catch (RuntimeException e) {
                Log.w(TAG, "FileChooserParams.createIntent failed; using a plain content intent", e);
            }
        }
        // Without that intent, or when building it throws, a plain openable GET_CONTENT intent is
        // used.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        List<String> mimeTypes = new ArrayList<>();
        for (String accept : acceptTypes) {
            if (accept == null) {
                continue;
            }
            // An accept entry may list several types. Extensions are mapped through MimeTypeMap,
            // unknown ones and entries without a slash are dropped, and duplicates are kept once.
            // Example: ".png, image/jpeg" gives image/png and image/jpeg.
            for (String part : accept.split(",")) {
                String type = part.trim().toLowerCase(Locale.ROOT);
                if (type.startsWith(".")) {
                    type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.substring(1));
                }
                if (type != null && type.contains("/") && !mimeTypes.contains(type)) {
                    mimeTypes.add(type);
                }
            }
        }
        if (mimeTypes.size() == 1) {
            intent.setType(mimeTypes.get(0));
        } else if (mimeTypes.size() > 1) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
        } else if (intent.getType() == null) {
            intent.setType("*/*");
        }
        // Multiple mode lets the user pick several files.
        if (mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        return intent;
    }

    /** Camera capture for the pending image request, after the CAMERA permission if needed. */
    public void launchCameraOrRequestPermission() {
        PendingImageRequest request = pendingImageRequest;
        if (request == null) {
            return;
        }
        // Without the CAMERA permission it is requested first, and no capture starts in this call.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
            return;
        }
        try {
            // TakePicturePreview takes no input. A missing camera app clears and rejects the
            // request.
            cameraLauncher.launch(null);
        } catch (ActivityNotFoundException e) {
            pendingImageRequest = null;
            request.responder.reject(request.requestId, request.requestType, "CAMERA_UNAVAILABLE", "No camera app available");
        }
    }

    // =====================================================================================
    // Bridge
    // =====================================================================================

    /**
     * Handles one message of window.MiyuBridge ({id, type, payload}) and answers through sender
     * (resolve with JSON, or reject with a code and message). Exceptions go to the caller, which
     * answers INTERNAL_ERROR.
     *
     * <pre>
     * type                           payload                                        reply
     * system.openUrl                 {url}                                          {opened, external}
     *     app URL (or exampleapp:) loads in the WebView; any other URL opens outside the app.
     * system.routeReady              {documentId (or route), href, nonce,            {accepted, interactive}
     *                                 forced, visual, interactive}
     *     the page reports a rendered route; checked against the live document
     *     (NativeRouteReadyCallback).
     * system.fetchManifest           {sources: [absolute http(s) URLs] | path,       the manifest JSON /
     *                                 key, preferCurrent}                            NETWORK_ERROR
     *     path is tried on the current origin and the app hosts (AppUrls.buildCandidateUrls);
     *     key selects an object member of the manifest.
     * system.pickImage               {source: "camera" | "gallery", quality 0-100}   {dataUrl, format} /
     *                                                                                 {cancelled: true} /
     *                                                                                 READ_FAILED / PERMISSION_DENIED
     * system.saveText                {content, fileName, mimeType}                   {ok: true} / CANCELLED /
     *                                                                                 INVALID_RESULT / WRITE_FAILED
     * system.prepareCompatibleKernel {force}                                         {accepted, running}
     *     prepares the compatible WebView kernel in the background (effective after a restart).
     * system.copyText                {text, label}                                  {ok}
     * system.vibrate                 {durationMs}                                   {ok}
     * system.restartApp              {}                                             {ok}, then the app restarts
     * any other type                                                                UNSUPPORTED_TYPE
     * </pre>
     */
    public void handleBridgeMessage(String json, BridgeSender sender) throws JSONException {
        JSONObject message = new JSONObject(json);
        // A missing id or type becomes empty text and a missing payload an empty object, so an
        // untyped message reaches the default branch.
        String id = message.optString("id", "");
        String type = message.optString("type", "");
        JSONObject payload = message.optJSONObject("payload");
        if (payload == null) {
            payload = new JSONObject();
        }
        BridgeRequest request = new BridgeRequest(id, type, payload);
        switch (type) {
            case BRIDGE_OPEN_URL:
                handleOpenUrl(request, sender);
                return;
            case BRIDGE_ROUTE_READY:
                handleRouteReady(request, sender);
                return;
            case BRIDGE_FETCH_MANIFEST:
                handleFetchManifest(request, sender);
                return;
            case BRIDGE_PICK_IMAGE:
                handlePickImage(request, sender);
                return;
            case BRIDGE_SAVE_TEXT:
                handleSaveText(request, sender);
                return;
            case BRIDGE_PREPARE_KERNEL: {
                // A preparation is queued only if none is in progress. accepted tells whether this
                // request started one, and running is true either way.
                boolean running = WebViewKernelManager.progress.active;
                if (!running) {
                    backgroundExecutor.execute(new PrepareKernelTask(getApplication(), KERNEL_CHANNEL_BRIDGE, payload.optBoolean("force", true), new MappingFunction(0)));
                }
                sender.resolve(id, type, new JSONObject().put("accepted", !running).put("running", true));
                return;
            }
            case BRIDGE_COPY_TEXT: {
                String text = payload.optString("text", "");
                // The clip label defaults to "text".
                clipboard().setPrimaryClip(ClipData.newPlainText(payload.optString("label", "text"), text));
                sender.resolve(id, type, new JSONObject().put("ok", true));
                return;
            }
            case BRIDGE_VIBRATE:
                // ok is false when no usable vibrator exists.
                sender.resolve(id, type, new JSONObject().put("ok", vibrate(payload.optLong("durationMs", DEFAULT_VIBRATE_MS))));
                return;
            case BRIDGE_RESTART_APP:
                // The reply goes out first, and the restart runs RESTART_DELAY_MS (150 ms) later
                // through the same command as the kernel RESTART action.
                sender.resolve(id, type, new JSONObject().put("ok", true));
                MainActivityCommand restart = new MainActivityCommand(this, 6);
                mainHandler.postDelayed(restart::invoke, RESTART_DELAY_MS);
                return;
            default:
                sender.reject(id, type, "UNSUPPORTED_TYPE", "Unsupported bridge message type: " + type);
        }
    }

    private void handleOpenUrl(BridgeRequest request, BridgeSender sender) throws JSONException {
        String raw = request.payload.optString("url", "").trim();
        if (raw.isEmpty()) {
            sender.reject(request.id, request.type, "INVALID_PAYLOAD", "url is required");
            return;
        }
        NativeWebViewHolder holder = webViewHolder;
        String url = raw;
        String base = holder != null ? holder.currentUrl() : null;
        // A URL without a scheme is resolved against the current page, like a relative link; a
        // resolution error keeps the raw text.
        if (base != null && Uri.parse(raw).getScheme() == null) {
            try {
                url = new URL(new URL(base), raw).toString();
            } catch (IOException e) {
                url = raw;
            }
        }
        Uri uri = Uri.parse(url);
        boolean opened;
        boolean external;
        // App URLs stay in the WebView, or wait in pendingUrl when there is no holder and are
        // reported as not opened. External URIs go out, with the app's own scheme reported as
        // internal. In-page schemes are neither opened nor external.
        if (isAppUrl(url)) {
            external = false;
            opened = holder != null;
            if (holder != null) {
                openAppUrl(holder, url);
            } else {
                pendingUrl = url;
            }
        } else if (isExternalUri(uri)) {
            external = !"exampleapp".equalsIgnoreCase(uri.getScheme());
            opened = openExternalUri(uri);
        } else {
            external = false;
            opened = false;
        }
        sender.resolve(request.id, request.type, new JSONObject().put("opened", opened).put("external", external));
    }

    private void handleRouteReady(BridgeRequest request, BridgeSender sender) throws JSONException {
        NativeWebViewHolder holder = webViewHolder;
        // Without a live page, DocumentReadyAction answers the request.
        if (holder == null || !active) {
            new DocumentReadyAction(this, sender, request, 2).invoke();
            return;
        }
        JSONObject payload = request.payload;
        // documentId falls back to the route field, and a blank href falls back to the current
        // URL.
        String documentId = payload.optString("documentId", payload.optString("route", ""));
        if (isBlank(documentId)) {
            sender.reject(request.id, request.type, "INVALID_PAYLOAD", "documentId is required");
            return;
        }
        String href = payload.optString("href", "");
        if (isBlank(href)) {
            href = holder.currentUrl();
        }
        long nonce = payload.optLong("nonce", 0L);
        boolean forced = payload.optBoolean("forced", false);
        boolean visual = payload.optBoolean("visual", false);
        boolean interactive = payload.optBoolean("interactive", false);
        NativeRouteReadyCallback callback = new NativeRouteReadyCallback(holder, documentId, forced, visual, interactive, href, nonce, this, sender, request, activePageToken, Long.valueOf(holder.generation));
        // The identity script runs without the nonce. NativeRouteReadyCallback receives the nonce,
        // the flags, the page token and the holder generation to act on the script's answer.
        holder.evaluateScript(buildDocumentIdentityScript(documentId, href, null), callback);
    }

    private void handleFetchManifest(BridgeRequest request, BridgeSender sender) {
        JSONObject payload = request.payload;
        List<String> urls = new ArrayList<>();
        JSONArray sources = payload.optJSONArray("sources");
        if (sources != null) {
            // Explicit sources: only absolute http(s) ones, deduplicated in their given order.
            LinkedHashSet<String> unique = new LinkedHashSet<>();
            for (int i = 0; i < sources.length(); i++) {
                String source = sources.optString(i, "").trim();
                if (source.startsWith("https://") || source.startsWith("http://")) {
                    unique.add(source);
                }
            }
            urls.addAll(unique);
        } else {
            String path = payload.optString("path", "").trim();
            if (path.isEmpty()) {
                sender.reject(request.id, request.type, "INVALID_PAYLOAD", "sources or path is required");
                return;
            }
            // A path is made absolute, then tried on the current origin and the app hosts.
            if (!path.startsWith("/")) {
                path = "/" + path;
            }
            NativeWebViewHolder holder = webViewHolder;
            for (Object candidate : AppUrls.buildCandidateUrls(holder != null ? holder.currentUrl() : null, path, AppUrls.primaryHosts, AppUrls.fallbackHosts, payload.optBoolean("preferCurrent", false))) {
                urls.add(candidate.toString());
            }
        }
        if (urls.isEmpty()) {
            sender.reject(request.id, request.type, "INVALID_PAYLOAD", "No usable manifest source");
            return;
        }
        // The fetch runs on the background executor, and ManifestFetchTask answers the sender.
        backgroundExecutor.execute(new ManifestFetchTask(this, urls, payload.optString("key", ""), sender, request));
    }

    private void handlePickImage(BridgeRequest request, BridgeSender sender) throws JSONException {
        JSONObject payload = request.payload;
        String source = payload.optString("source", "gallery");
        // Quality is clamped, so 150 becomes 100 and -5 becomes 0.
        int quality = Math.max(0, Math.min(100, payload.optInt("quality", DEFAULT_IMAGE_QUALITY)));
        PendingImageRequest previous = pendingImageRequest;
        if (previous != null) {
            // A newer request replaces one still waiting.
            previous.responder.resolve(previous.requestId, previous.requestType, new JSONObject().put("cancelled", true));
        }
        PendingImageRequest pending = new PendingImageRequest(request.id, request.type, source, quality, sender);
        pendingImageRequest = pending;
        if ("camera".equals(source)) {
            launchCameraOrRequestPermission();
            return;
        }
        try {
            imagePickerLauncher.launch("image/*");
        } catch (ActivityNotFoundException e) {
            // No picker: the request is cleared and rejected.
            pendingImageRequest = null;
            sender.reject(request.id, request.type, "PICKER_UNAVAILABLE", "No image picker available");
        }
    }

    private void handleSaveText(BridgeRequest request, BridgeSender sender) {
        JSONObject payload = request.payload;
        String content = payload.optString("content", "");
        String fileName = payload.optString("fileName", "").trim();
        String mimeType = payload.optString("mimeType", "").trim();
        PendingSaveTextRequest previous = pendingSaveTextRequest;
        // An older save still waiting is rejected with CANCELLED before being replaced.
        if (previous != null) {
            previous.responder.reject(previous.requestId, previous.requestType, "CANCELLED", "Replaced by a newer save request");
        }
        pendingSaveTextRequest = new PendingSaveTextRequest(request.id, request.type, content, sender);
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Defaults are text/plain and the suggested file name export.txt.
        intent.setType(mimeType.isEmpty() ? "text/plain" : mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, fileName.isEmpty() ? "export.txt" : fileName);
        try {
            saveDocumentLauncher.launch(intent);
        } catch (ActivityNotFoundException e) {
            pendingSaveTextRequest = null;
            sender.reject(request.id, request.type, "WRITE_FAILED", "No document app available");
        }
    }

    private ClipboardManager clipboard() {
        if (clipboardManager == null) {
            // MainActivityCommand mode 3 returns the clipboard service, looked up once and cached.
            clipboardManager = (ClipboardManager) new MainActivityCommand(this, 3).invoke();
        }
        return clipboardManager;
    }

    private boolean vibrate(long durationMs) {
        if (!vibratorResolved) {
            // Mode 4 returns the vibrator; the lookup runs once even if it gives null.
            vibrator = (Vibrator) new MainActivityCommand(this, 4).invoke();
            vibratorResolved = true;
        }
        Vibrator device = vibrator;
        if (device == null || !device.hasVibrator()) {
            return false;
        }
        // The length is clamped, so 0 becomes 1 ms and 5000 becomes 1000 ms. VibrationEffect is
        // used from API 26, the plain call before it.
        long duration = Math.max(1L, Math.min(1000L, durationMs));
        if (Build.VERSION.SDK_INT >= 26) {
            device.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            device.vibrate(duration);
        }
        return true;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
