/*
 * Drives the app activity through page load failures, renderer process loss and the health probe
 * sent on resume. Each test checks whether the page was replaced, whether an overlay appeared and
 * what it says. The harness helpers and the PageWebViewShadow registered on the class hold the
 * page's scripts and visual-state callbacks, so recovers can act as the page: it answers the probe
 * and draws the next frame. A replacement shows up as activity.webViewHolder no longer being the
 * same object as before.
 */
package im.miyu.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import app.webview2.AppUrls;
import app.webview2.NativeWebViewHolder;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** Load errors, renderer loss and the foreground health probe. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebViewShadow.class)
public class PageRecoveryTest extends AppHarness {
    /**
     * Set by recovers to the URL of the replacement WebView before it is settled, so a test can
     * check which route recovery reopened.
     */
    String recoveredUrl;

    @Test
    public void loadErrorEndsInOverlayAfterSilentRetryAndRetryReloads() {
        NativeWebViewHolder first = activity.webViewHolder;
        fail(open(APP), APP, "net::ERR_NAME_NOT_RESOLVED");
        // The first failure is retried silently: after 1500 ms the holder has been replaced and no
        // overlay is shown.
        idle(1500);
        assertFalse(overlayShown());
        assertNotSame(first, activity.webViewHolder);
        WebView view = open(APP);
        // A second failure on the retried page ends in the overlay, whose text holds the error
        // code and then the URL, each on its own line.
        fail(view, APP, "net::ERR_CONNECTION_RESET");
        assertTrue(overlayText(), overlayText().contains("net::ERR_CONNECTION_RESET\n" + APP + "\n"));
        click("重试");
        assertFalse(overlayShown());
        // The retry button reloads the failed WebView exactly once and takes the overlay down.
        assertEquals(1, shadowOf(view).getReloadInvocations());
    }

    @Test
    public void loadErrorInBackgroundWaitsForReturnAndOnlyForItsPage() {
        NativeWebViewHolder first = activity.webViewHolder;
        WebView view = open(APP);
        controller.pause();
        fail(view, APP, "net::ERR_NAME_NOT_RESOLVED");
        // While paused, even 5000 ms brings no retry and no overlay; the retry waits for resume.
        idle(5000);
        assertSame(first, activity.webViewHolder);
        assertFalse(overlayShown());
        controller.resume();
        idle(1500);
        assertNotSame(first, activity.webViewHolder);

        // An error owed by a page that has been left meanwhile is dropped on return.
        NativeWebViewHolder second = activity.webViewHolder;
        view = open(APP);
        controller.pause();
        fail(view, APP, "net::ERR_NAME_NOT_RESOLVED");
        // A new load of PAGE starting after the failure means the failed page was left, so nothing
        // is retried on resume.
        shadowOf(view).getWebViewClient().onPageStarted(view, PAGE, null);
        controller.resume();
        idle(1500);
        assertSame(second, activity.webViewHolder);
        assertFalse(overlayShown());
    }

    @Test
    public void pageThatNeverCommitsIsRecoveredAtItsDeadline() {
        NativeWebViewHolder first = activity.webViewHolder;
        open(APP);
        // 100 ms before commitTimeoutMs the holder is untouched; 200 ms later, 100 ms past the
        // deadline, it has been replaced.
        idle(activity.commitTimeoutMs - 100);
        assertSame(first, activity.webViewHolder);
        idle(200);
        assertNotSame(first, activity.webViewHolder);
    }

    @Test
    public void rendererCrashRecoversOntoNewWebViewUntilLimit() {
        WebView first = show(PAGE);
        crash(first, true);
        WebView second = web();
        assertNotSame(first, second);
        assertTrue(shadowOf(first).wasDestroyCalled());
        // The replacement WebView reopens the same PAGE fragment, and the crashed one was
        // destroyed.
        assertEquals(PAGE, AppUrls.extractAppFragment(second.getUrl()));
        crash(second, true);
        assertFalse(overlayShown());
        // Two crashes were recovered silently; the third ends in the overlay whose first line
        // reports a renderer crash.
        crash(web(), true);
        assertTrue(overlayText(), overlayText().startsWith("页面渲染进程崩溃\n"));
    }

    @Test
    public void rendererLimitsCountPerWindowAndOverlayRestartsPage() {
        crash(show(PAGE), true);
        crash(web(), true);
        // Moving the clock 61 seconds ahead starts a fresh window, so the two earlier crashes no
        // longer count.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        crash(web(), true);
        crash(web(), false);
        crash(web(), false);
        assertFalse(overlayShown());
        // One crash and two losses passed false were recovered; the third false loss in the window
        // shows the termination overlay.
        crash(web(), false);
        assertTrue(overlayText(), overlayText().startsWith("页面渲染进程已终止\n"));
        // Reloading from the overlay restarts PAGE on a new WebView and clears the counts, so one
        // more crash recovers without an overlay.
        click("重新加载");
        idle(100);
        assertFalse(overlayShown());
        assertEquals(PAGE, AppUrls.extractAppFragment(web().getUrl()));
        crash(web(), true);
        assertFalse(overlayShown());
    }

    @Test
    public void stablePageResetsRendererCounts() {
        crash(show(PAGE), true);
        idle(10);
        crash(web(), true);
        // A page kept live for 15000 ms resets the counts, so a crash after two earlier ones still
        // recovers without an overlay.
        live(show(PAGE), PAGE, 15000);
        crash(web(), true);
        assertFalse(overlayShown());
    }

    @Test
    public void rendererLossInBackgroundRestoresPageOnReturn() {
        WebView first = show(PAGE);
        controller.pause();
        crash(first, false);
        // A loss while paused drops the holder entirely; the page is rebuilt only after resume.
        assertNull(activity.webViewHolder);
        controller.resume();
        idle(100);
        assertEquals(PAGE, AppUrls.extractAppFragment(web().getUrl()));
    }

    @Test
    public void resumeProbeUnhealthyStartsRecoveryHealthyLeavesPage() {
        WebView view = show(APP);
        settle(view, APP);
        NativeWebViewHolder holder = activity.webViewHolder;
        // A healthy report keeps the holder, makes no reload even after 10000 ms and leaves the
        // route ready; an unhealthy one replaces the page on APP.
        assertFalse(recovers(report(APP, true).toString(), true));
        idle(10000);
        assertSame(holder, activity.webViewHolder);
        assertEquals(0, shadowOf(view).getReloadInvocations());
        assertTrue(holder.isRouteReadyForUrl());
        assertTrue(recovers(report(APP, false).toString(), true));
        assertEquals(APP, AppUrls.extractAppFragment(recoveredUrl));
    }

    /** Resumes the app and answers the health probe (null: never); true when the page was replaced. */
    boolean recovers(String answer, boolean draws) {
        // The WebView and holder are captured before resuming, so a replacement shows as a
        // different holder object afterwards.
        WebView view = web();
        NativeWebViewHolder holder = activity.webViewHolder;
        pauseResume();
        // Completes the visual-state callbacks posted during resume before the probe is answered.
        page(view).drawFrame();
        if (answer == null) {
            // Without an answer the probe stays pending for healthProbeTimeoutMs, so its timeout
            // decides.
            idle(activity.healthProbeTimeoutMs);
        } else {
            // Exactly one pending script must contain PROBE.
            assertEquals(1, page(view).answer(PROBE, answer));
        }
        // A second frame and an expectedId answer follow; without draws the test waits
        // visualStateWaitMs instead, so the missing frame times out.
        if (draws) {
            page(view).drawFrame();
            page(view).answer("expectedId", "true");
        }
        idle(draws ? 0 : activity.visualStateWaitMs);
        if (holder == activity.webViewHolder) {
            return false;
        }
        // After a replacement the new page is settled on APP, so the next call starts from a
        // healthy page.
        recoveredUrl = web().getUrl();
        settle(show(APP), APP);
        return true;
    }

    @Test
    public void probeAnswersThatFailRecoverThePage() throws Exception {
        settle(show(APP), APP);
        assertTrue("no answer", recovers(null, true));
        assertTrue("null", recovers("null", true));
        assertTrue("ok false", recovers("{\"ok\":false}", true));
        // A report quoted as a JSON string does not start recovery, while a missing frame does.
        assertFalse("string", recovers(JSONObject.quote(report(APP, true).toString()), true));
        assertTrue("no frame", recovers(report(APP, true).toString(), false));
        JSONObject failed = report(APP, true).put("startupState", "error");
        // A startup error with an ordinary reason is left alone.
        assertFalse("startup error", recovers(failed.put("startupFailureReason", "TypeError: x").toString(), true));
        // failed is reused, so this put replaces only the reason; a chunk-loading failure starts
        // recovery.
        assertTrue("chunk error", recovers(failed.put("startupFailureReason", "Loading chunk 7 failed").toString(), true));
        // An active watchdog with 2000 ms left defers recovery; 2300 ms later its deadline has
        // passed and the page is replaced.
        JSONObject watchdog = report(APP, true).put("startupState", "loading").put("startupWatchdogAvailable", true)
                .put("startupWatchdogActive", true).put("startupWatchdogRemainingMs", 2000);
        assertFalse("watchdog", recovers(watchdog.toString(), true));
        NativeWebViewHolder holder = activity.webViewHolder;
        idle(2300);
        assertNotSame("watchdog deadline", holder, activity.webViewHolder);
    }

    @Test
    public void recoveredPageOnAnotherRouteEndsTheRound() {
        settle(show(APP), APP);
        WebView view = web();
        pauseResume();
        page(view).drawFrame();
        // The unhealthy answer starts recovery; the page then commits on another route and stays
        // live for 20000 ms, and it is kept there without an overlay.
        page(view).answer(PROBE, report(APP, false).toString());
        String other = "https://main.example/app/settings/?v=1.0.0";
        WebView recovered = show(other);
        live(recovered, other, 20000);
        assertSame(recovered, web());
        assertEquals(other, recovered.getUrl());
        assertFalse(overlayShown());
    }
}
