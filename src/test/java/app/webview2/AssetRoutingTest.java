/*
 * Checks that requests for the app path on the app's host are answered from bundled assets, and
 * that other requests return null and so go to the network. The first test starts a full
 * MainActivity, lets its posted setup run, and calls the WebView client's shouldInterceptRequest.
 * The second builds StateHolder directly in two modes, routed with an AssetRouter and
 * bootstrap-only with none. It requires that both modes give the same answers for a missing file
 * and for a client route. The body and request helpers read a response stream and build a minimal
 * GET request.
 */
package app.webview2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.AssetRoute;
import app.support.AssetRouter;
import im.miyu.app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** StateHolder kind 0: the /app/ router, its AssetRoute matchers and the WebAssetLoader fallback. */
@RunWith(RobolectricTestRunner.class)
public class AssetRoutingTest {

    @Test
    public void appWebViewServesAppUrlsFromApkAndLeavesOtherHostsToNetwork() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling runs setup work posted to the main looper, so the holder, WebView and client
        // exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = activity.webViewHolder.host.webView;
        WebViewClient client = shadowOf(webView).getWebViewClient();

        WebResourceResponse page = client.shouldInterceptRequest(webView, request("https://main.example/app/"));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        // This response header marks where the bundled page came from, here the APK.
        assertEquals("apk", page.getResponseHeaders().get("X-Miyu-Asset-Source"));
        // The served page is rewritten to carry a base tag for the app path.
        assertTrue(body(page).contains("<base href=\"/app/\">"));

        // Null here means no interception, so the WebView loads these from the network: another
        // host, plain http, and a path outside /app/.
        assertNull(client.shouldInterceptRequest(webView, request("https://other.example/app/")));
        assertNull(client.shouldInterceptRequest(webView, request("http://main.example/app/")));
        assertNull(client.shouldInterceptRequest(webView, request("https://main.example/api/list")));
    }

    @Test
    public void routerAndBootstrapOnlyFallbackResolveMissingFilesAndClientRoutesAlike() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StateHolder routed = new StateHolder(app, false);
        // Passing true selects bootstrap-only mode, which leaves secondary null (checked below).
        StateHolder bootstrapOnly = new StateHolder(app, true);
        // The cast holds only in routed mode; its first matcher carries the app path and host.
        AssetRoute matcher = ((AssetRouter) routed.secondary).matchers.get(0);
        assertEquals("/app/", matcher.path);
        assertEquals("main.example", matcher.host);
        assertNull(bootstrapOnly.secondary);

        // A file that is missing: 404; an extensionless client route: the index page.
        for (StateHolder holder : new StateHolder[] {routed, bootstrapOnly}) {
            // A path with a file extension that has no asset gets 404, and the body names the path
            // relative to /app/.
            WebResourceResponse missing = holder.interceptRequest(Uri.parse("https://main.example/app/js/missing.js"), "web_view");
            assertEquals(404, missing.getStatusCode());
            assertEquals("Not Found: js/missing.js", body(missing));
            // An extensionless path is treated as a client route and gets the HTML index page,
            // whether the request comes from the WebView or a service worker.
            WebResourceResponse route = holder.interceptRequest(Uri.parse("https://main.example/app/chat/42"), "service_worker");
            assertEquals(200, route.getStatusCode());
            assertEquals("text/html", route.getMimeType());
        }
    }

    /**
     * Reads the stream until read returns -1, then decodes the bytes as UTF-8.
     */
    static String body(WebResourceResponse response) throws Exception {
        InputStream in = response.getData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * A main-frame GET with no headers; only the URL varies between calls.
     */
    static WebResourceRequest request(String url) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            public Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
