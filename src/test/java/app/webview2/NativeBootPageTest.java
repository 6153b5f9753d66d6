/*
 * Covers the boot page the WebView first loads. Its URL carries the target app URL in its
 * fragment, and the intercepted response is HTML whose script decodes the fragment and replaces
 * the location with it. Starting the boot page arms a timeout that sets a deferred error on the
 * activity about 5 s later unless the page has moved on. setUp empties the pool, starts
 * MainActivity and takes the default target from AppUrls.defaultUrl. The last test checks which
 * URLs AppUrls.extractAppFragment accepts.
 */
package app.webview2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import im.miyu.app.MainActivity;

import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 2: the native boot page leads on to the target, and its 5 s deadline is reported. */
@RunWith(RobolectricTestRunner.class)
public class NativeBootPageTest {
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;
    private String target;

    @Before
    public void setUp() {
        NativeWebViewPool.pooledHolder = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        webView = activity.webViewHolder.host.webView;
        client = shadowOf(webView).getWebViewClient();
        target = AppUrls.defaultUrl(RuntimeEnvironment.getApplication());
    }

    @Test
    public void bootPageIsServedLeadsToTheTargetAndReportsItsDeadline() {
        String bootUrl = webView.getUrl();
        // The boot URL lives under the boot path with a navigation query, and its fragment decodes
        // back to the target.
        assertTrue(bootUrl, bootUrl.startsWith("https://main.example/__app_native_boot__/?navigation="));
        assertEquals(target, AppUrls.extractAppFragment(bootUrl));

        // Uses the Request type from WebAssetLoaderTest, a main-frame GET.
        WebResourceResponse page = client.shouldInterceptRequest(webView, new WebAssetLoaderTest.Request(bootUrl, "GET"));
        assertEquals(200, page.getStatusCode());
        // The "\\A" delimiter makes Scanner return the whole stream as one token.
        String html = new Scanner(page.getData(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(html.contains("decodeURIComponent(location.hash.slice(1))"));
        assertTrue(html.contains("location.replace(target)"));

        // the WebView starts the boot page: its deadline stays armed
        client.onPageStarted(webView, bootUrl, null);
        assertNotNull(activity.webViewHolder.host.pendingTimeout);
        // At 4900 ms no error has been reported; after 200 ms more (5100 ms in all) it has, so the
        // deadline falls between the two.
        ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
        assertNull(activity.deferredError);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertNotNull(activity.deferredError);
        // The message must equal this exact string, and the failing URL is the target rather than
        // the boot URL.
        assertEquals("\u672c\u5730\u542f\u52a8\u73af\u5883\u6e05\u7406\u5931\u8d25", activity.deferredError.message);
        assertEquals(target, activity.deferredError.failingUrl);
    }

    @Test
    public void noReportOnceTheBootPageHasLedOnOrLeftTheApp() {
        // the boot script replaced the location with the target before the deadline
        webView.loadUrl(target);
        // Starting the target page itself disarms the deadline, so nothing is reported even after
        // 6 s.
        client.onPageStarted(webView, target, null);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertNull(activity.deferredError);

        // a page outside the app cancels a pending deadline at once
        activity.webViewHolder.host.navigateBootstrap(target);
        assertNotNull(activity.webViewHolder.host.pendingTimeout);
        client.onPageStarted(webView, "https://other.example/", null);
        assertNull(activity.webViewHolder.host.pendingTimeout);
    }

    @Test
    public void onlyABootUrlWhoseFragmentIsAnAppUrlHasATarget() {
        // The navigation value here differs from the one the app generates, and the target is
        // still found.
        String boot = "https://main.example/__app_native_boot__/?navigation=9#";
        assertEquals("https://main.example/app/chat/3", AppUrls.extractAppFragment(boot + Uri.encode("https://main.example/app/chat/3")));
        // Null in each case: a target on another host, an empty fragment, a fragment on a page
        // that is not the boot page, and the boot path on another host.
        assertNull(AppUrls.extractAppFragment(boot + Uri.encode("https://other.example/app/")));
        assertNull(AppUrls.extractAppFragment(boot));
        assertNull(AppUrls.extractAppFragment("https://main.example/app/#" + Uri.encode(target)));
        assertNull(AppUrls.extractAppFragment("https://other.example/__app_native_boot__/#" + Uri.encode(target)));
    }
}
