/*
 * Robolectric tests that launch MainActivity through ActivityController and check what a user
 * would see: the boot URL loaded at start, deep links, back, links and downloads leaving the app,
 * leaving and returning, and insets pushed to the page. launch() records every controller, so
 * closeActivities() can tear down any activity still alive after a test. The static
 * NativeWebViewPool is drained before and after each test, because an activity destroyed without
 * finishing leaves its holder there for the next one. Page-side effects are read from the scripts
 * PageWebViewShadow records and from ShadowWebView's loaded URL, history and listeners.
 */
package im.miyu.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.webview2.AppUrls;
import app.webview2.JsMessageBridge;
import app.webview2.NativeWebViewHolder;
import app.webview2.NativeWebViewPool;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * MainActivity's screen, start-up and lifecycle, as a user meets them: launch, deep links, back,
 * links leaving the app, leaving and coming back, insets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebViewShadow.class)
public class MainActivityLifecycleTest {
    /**
     * The app URL the home page resolves to, with the version query the app appends to app URLs.
     */
    private static final String HOME = "https://main.example/app/?v=1.0.0";

    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    @Before
    public void resetPool() {
        // Releases any holder an earlier test left pooled before dropping the reference to it.
        NativeWebViewPool.releaseHolder(NativeWebViewPool.pooledHolder);
        NativeWebViewPool.pooledHolder = null;
    }

    @After
    public void closeActivities() {
        for (ActivityController<MainActivity> controller : launched) {
            if (!controller.get().isDestroyed()) {
                // finish() comes first, so the destroy counts as finishing and the holder is
                // released instead of being pooled for the next test.
                controller.get().finish();
                controller.pause().stop().destroy();
            }
        }
        resetPool();
    }

    private MainActivity launch(Intent intent) {
        ActivityController<MainActivity> controller = intent == null
                ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        launched.add(controller);
        controller.setup();
        // The window gets focus as on a device.
        controller.windowFocusChanged(true);
        // The kernel result and WebView start-up reach the activity through posted work; the
        // start-up gate gives up waiting after 2 s.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        return controller.get();
    }

    private static WebView webView(MainActivity activity) {
        assertNotNull("no holder on screen", activity.webViewHolder);
        return activity.webViewHolder.host.webView;
    }

    private static PageWebViewShadow shadow(WebView webView) {
        return (PageWebViewShadow) org.robolectric.shadow.api.Shadow.extract(webView);
    }

    /** The app URL a boot URL stands for (the page the boot page opens). */
    private static String bootTarget(WebView webView) {
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue("not a boot URL: " + url, MainActivity.isNativeBootUrl(url));
        return AppUrls.extractAppFragment(url);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Fake request for shouldOverrideUrlLoading: a user-gesture GET with no headers and no
        // redirect.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }

    /** Arguments of the last __miyuSetInsets call the page got. */
    private static String[] lastInsetsCall(PageWebViewShadow webView) {
        // Keeps the last matching script, because the insets are pushed once per dispatch.
        String pushed = null;
        for (String script : webView.evaluated) {
            if (script.contains("window.__miyuSetInsets(")) {
                pushed = script;
            }
        }
        assertNotNull("no __miyuSetInsets call in " + webView.evaluated, pushed);
        // 23 is the length of "window.__miyuSetInsets(". The arguments run to the first ')' and
        // are split on ", ", so string arguments keep their quotes.
        String args = pushed.substring(pushed.indexOf("window.__miyuSetInsets(") + 23);
        return args.substring(0, args.indexOf(')')).split(", ");
    }

    private static boolean ranLifecycle(PageWebViewShadow webView, String state) {
        for (String script : webView.evaluated) {
            // The lifecycle script assigns the state as a quoted string; the test matches that
            // assignment text.
            if (script.contains("__miyuNativeLifecycleState = \"" + state + "\"")) {
                return true;
            }
        }
        return false;
    }

    private static ShadowApplication startedActivities() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Drains activities started earlier, so later getNextStartedActivity() calls see only what
        // the test itself causes.
        while (app.getNextStartedActivity() != null) {
            // drop what was started before
        }
        return app;
    }

    private static Intent viewIntent(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    // ---- job 1 ----

    @Test
    public void launchAttachesWebViewAndLoadsHomeBootPage() {
        MainActivity activity = launch(null);
        WebView webView = webView(activity);
        // Below the overlay, which stays hidden.
        assertEquals(0, activity.rootContainer.indexOfChild(webView));
        assertEquals(View.GONE, activity.errorOverlay.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(HOME, bootTarget(webView));
    }

    // ---- job 2 ----

    @Test
    public void deepLinkAtLaunchAndLaterOpensItsRoute() {
        MainActivity activity = launch(viewIntent("exampleapp://chat/3"));
        WebView webView = webView(activity);
        // A custom-scheme link is mapped onto the app's https base, and the version query is
        // appended.
        assertEquals("https://main.example/app/chat/3?v=1.0.0", bootTarget(webView));

        // A link arriving later keeps the same WebView. An existing query keeps its parameters,
        // and v is added with '&'.
        launched.get(0).newIntent(viewIntent("https://main.example/app/settings?tab=2"));
        ShadowLooper.idleMainLooper();
        assertSame(webView, webView(activity));
        assertEquals("https://main.example/app/settings?tab=2&v=1.0.0", bootTarget(webView));
    }

    // ---- job 3 ----

    @Test
    public void backGoesThroughHistoryThenFinishes() {
        MainActivity activity = launch(null);
        WebView webView = webView(activity);
        // The boot page replaced itself with the app page, then the user opened a chat.
        shadowOf(webView).pushEntryToHistory(HOME);
        shadowOf(webView).pushEntryToHistory("https://main.example/app/chat/3?v=1.0.0");
        webView.loadUrl("https://main.example/app/chat/3?v=1.0.0");

        // The page is asked first through a script whose callback never answers; after the wait,
        // the app falls back to WebView history.
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The page is asked first; it does not answer, so the WebView history is used.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After one goBack the history stands on its first entry, so the second back has nowhere
        // to go and finishes the activity.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    // ---- job 4 ----

    @Test
    public void otherSitesAndDownloadsOpenOutsideAppLinksStayInside() {
        MainActivity activity = launch(null);
        WebView webView = webView(activity);
        ShadowApplication app = startedActivities();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A main-frame link to another site is cancelled in the WebView and handed to ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/page", true)));
        Intent opened = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://other.example/page", opened.getDataString());

        // An app link returns false, so the WebView loads it itself and nothing is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://main.example/app/chat/3", true)));
        assertNull(app.getNextStartedActivity());

        // Downloads are not fetched in the WebView; their URL is handed to ACTION_VIEW.
        shadowOf(webView).getDownloadListener().onDownloadStart("https://files.example/miyu.apk", "ua", "attachment", "application/vnd.android.package-archive", 10L);
        opened = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://files.example/miyu.apk", opened.getDataString());
    }

    // ---- job 5 ----

    @Test
    public void leavingPausesAfterTimeoutReturningResumesAndNextActivityReusesHolder() {
        MainActivity activity = launch(null);
        ActivityController<MainActivity> controller = launched.get(0);
        NativeWebViewHolder holder = activity.webViewHolder;
        PageWebViewShadow webView = shadow(holder.host.webView);

        controller.pause().stop();
        // The page learns of the background state at once, but the WebView itself is paused only
        // about 3 s later: not at 2.9 s, but by 3.1 s.
        assertTrue(ranLifecycle(webView, "background"));
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        assertFalse("paused before the timeout", webView.paused);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(webView.paused);

        // Cleared so the foreground check below sees only scripts run after returning.
        webView.evaluated.clear();
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(webView.paused);
        assertTrue(ranLifecycle(webView, "foreground"));

        // The system destroys the activity (not finishing); the next one takes over the page.
        controller.pause().stop().destroy();
        // The system destroying an activity that is not finishing leaves its holder in the pool.
        assertSame(holder, NativeWebViewPool.pooledHolder);
        MainActivity second = launch(null);
        assertSame(holder, second.webViewHolder);
        // The next activity takes that pooled holder and reparents its WebView into its own root
        // container.
        assertSame(second.rootContainer, holder.host.webView.getParent());
        assertFalse(webView.paused);
    }

    // ---- job 6 ----

    @Test
    @Config(qualifiers = "xxhdpi")
    public void insetsReachThePageInCssPixels() {
        MainActivity activity = launch(null);
        PageWebViewShadow webView = shadow(webView(activity));
        webView.evaluated.clear();
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 72, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 144))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 900))
                .build();
        ViewCompat.dispatchApplyWindowInsets(activity.rootContainer, insets);
        String[] args = lastInsetsCall(webView);
        // top, bottom, left, right, ime (density 3), then viewport height, seq, phase, keyboard.
        assertEquals("24 48 0 0 300", String.join(" ", java.util.Arrays.copyOf(args, 5)));
        // Arguments 7 and 8 are strings and keep their quotes; the IME inset is nonzero, so the
        // keyboard reads "OPEN".
        assertEquals("\"final\" \"OPEN\"", args[7] + " " + args[8]);
    }

    // ---- rules the jobs rest on ----

    @Test
    public void recreatedActivityKeepsThePageAndItsInsetsOrder() {
        MainActivity activity = launch(viewIntent("exampleapp://chat/3"));
        ActivityController<MainActivity> controller = launched.get(0);
        NativeWebViewHolder holder = activity.webViewHolder;
        PageWebViewShadow webView = shadow(holder.host.webView);
        // The boot page opened the chat; the user moved on to the profile page.
        String profile = "https://main.example/app/profile?v=1.0.0";
        holder.host.webView.loadUrl(profile);
        // Five IME dispatches (0, 200, …, 800 px), each pushing insets with a new seq.
        for (int ime = 0; ime <= 800; ime += 200) {
            // The keyboard opened on the profile page.
            ViewCompat.dispatchApplyWindowInsets(activity.rootContainer, new WindowInsetsCompat.Builder()
                    .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, ime)).build());
        }
        // Argument 6 is the seq the page last accepted.
        long seenSeq = Long.parseLong(lastInsetsCall(webView)[6]);

        // Recreation, as on a configuration change, keeps the holder and restores the profile URL
        // rather than the launch link.
        controller.recreate();
        controller.windowFocusChanged(true);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        MainActivity recreated = controller.get();
        assertSame(holder, recreated.webViewHolder);
        assertEquals(profile, recreated.restoredWebViewUrl);
        // Neither the launch link nor the home page is loaded again.
        assertEquals(profile, shadowOf(holder.host.webView).getLastLoadedUrl());
        // The page drops insets whose seq is not above the last one it took.
        webView.evaluated.clear();
        ViewCompat.dispatchApplyWindowInsets(recreated.rootContainer, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 30, 0, 0)).build());
        // The seq keeps rising across recreation, so the page does not drop the first insets of
        // the new activity.
        assertTrue(Long.parseLong(lastInsetsCall(webView)[6]) > seenSeq);
    }

    @Test
    public void finishingReleasesTheHolderAndQuickReturnKeepsPageRunning() {
        MainActivity activity = launch(null);
        ActivityController<MainActivity> controller = launched.get(0);
        PageWebViewShadow webView = shadow(webView(activity));

        // Returning after 1 s, inside the 3 s window, must cancel the pending pause, even with the
        // clock run 5 s further.
        controller.pause().stop();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        controller.restart().resume();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse("the cancelled pause timeout still paused the page", webView.paused);

        // finish() before destroy: the holder is released instead of pooled, and its WebView is
        // destroyed.
        activity.finish();
        controller.pause().stop().destroy();
        assertNull(NativeWebViewPool.pooledHolder);
        assertTrue(webView.wasDestroyCalled());
    }

    /** The page reports its route as ready (system.routeReady); returns the bridge's answer. */
    private static String reportRouteReady(WebView webView, String id, String href) {
        // The nonce is the id minus its first character: "r1" sends nonce 1, "r2" nonce 2.
        PageWebViewShadow recorder = shadow(webView);
        ((JsMessageBridge) shadowOf(webView).getJavascriptInterface("MiyuBridge")).postMessage(
                "{\"id\":\"" + id + "\",\"type\":\"system.routeReady\",\"payload\":{\"documentId\":\"doc-1\",\"href\":\"" + href + "\",\"nonce\":" + id.substring(1) + ",\"interactive\":true}}");
        ShadowLooper.idleMainLooper();
        // The identity check runs in the page: it is still document doc-1 at href.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        ShadowLooper.idleMainLooper();
        String last = recorder.evaluated.get(recorder.evaluated.size() - 1);
        // The latest script must be the resolve for this id. The test then checks the escaped
        // result text for accepted\":true.
        assertTrue(last, last.startsWith("window.__miyuNativeBridgeResolve(\"" + id + "\""));
        return last;
    }

    @Test
    public void backHandledByThePageKeepsItsDocumentAccepted() {
        MainActivity activity = launch(null);
        WebView webView = webView(activity);
        String chat = "https://main.example/app/chat/3?v=1.0.0";
        shadowOf(webView).pushEntryToHistory(HOME);
        shadowOf(webView).pushEntryToHistory(chat);
        webView.loadUrl(chat);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Starting and committing the chat page gives the holder a live document for the route
        // report to match.
        client.onPageStarted(webView, chat, null);
        client.onPageCommitVisible(webView, chat);
        ShadowLooper.idleMainLooper();
        assertTrue(reportRouteReady(webView, "r1", chat).contains("accepted\\\":true"));

        activity.getOnBackPressedDispatcher().onBackPressed();
        // The page's back handler closes its own dialog and answers true.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The page answered true, so the WebView history is not used and the activity stays.
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        // Same document, still on screen: its next report is taken.
        assertTrue(reportRouteReady(webView, "r2", chat).contains("accepted\\\":true"));
    }

    @Test
    public void inPageAppSchemeStaysInsideAndLinksNothingOpensAreKept() {
        MainActivity activity = launch(null);
        WebView webView = webView(activity);
        ShadowApplication app = startedActivities();
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A custom-scheme link inside the page is loaded in the WebView as a boot URL, not sent to
        // another app.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("exampleapp://chat/7", true)));
        assertNull(app.getNextStartedActivity());
        assertEquals("https://main.example/app/chat/7?v=1.0.0", bootTarget(webView));

        // No app on the device opens web links: the sub-frame keeps its link.
        app.checkActivities(true);
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://other.example/ad", false)));
        assertNull(app.getNextStartedActivity());
        // A malformed intent: link opens nothing and does not throw.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("intent:#Intent;launchFlags=oops;end", false)));
        assertNull(app.getNextStartedActivity());

        // A browser, but not the app an intent: link names: its fallback opens in the browser.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
        assertTrue(client.shouldOverrideUrlLoading(webView, request(
                "intent://scan/#Intent;scheme=zxing;package=org.example.scanner;S.browser_fallback_url=https%3A%2F%2Fscanner.example%2F;end", true)));
        assertEquals("https://scanner.example/", app.getNextStartedActivity().getDataString());
    }

    @Test
    public void linkNotForTheAppOpensHome() {
        // A link to another host at launch falls back to the home page and leaves no pending URL.
        MainActivity activity = launch(viewIntent("https://other.example/promo"));
        assertEquals(HOME, bootTarget(webView(activity)));
        assertNull(activity.pendingUrl);
    }
}
