/*
 * Exercises the WebViewClient that a fresh NativeWebViewHolder installs, and also
 * AssetServiceWorkerClient and WebAssetLoader.buildHtmlResponse directly. App pages and
 * extensionless routes get the HTML shell with no-store caching, exactly one base tag and exactly
 * one bridge bootstrap script. Existing files get their MIME type and long immutable caching, and
 * missing files get 404. Dot segments, literal or percent-encoded, fall back to the shell, and
 * requests off the https app host and path return null. The get, body, count and stream helpers
 * and the Request type feed requests in and read responses out.
 */
package app.webview2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the WebView's requests for the app are answered from the bundled web app. */
@RunWith(RobolectricTestRunner.class)
public class WebAssetLoaderTest {
    private WebViewHost host;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        // The holder is built from the application alone, with no activity, which is enough for
        // request routing.
        host = new NativeWebViewHolder(RuntimeEnvironment.getApplication()).host;
        webView = host.webView;
        client = shadowOf(webView).getWebViewClient();
    }

    @Test
    public void appPagesAndFilesAreServedFromTheBundledWebApp() throws IOException {
        // The root, a client route and a route with a percent-encoded "%" all resolve to the same
        // shell page.
        for (String url : new String[] {"https://main.example/app/", "https://main.example/app/chat/3",
                "https://main.example/app/tag/50%25off"}) {
            WebResourceResponse page = get(url);
            String html = body(page);
            assertEquals(200, page.getStatusCode());
            assertEquals("text/html", page.getMimeType());
            assertTrue(page.getResponseHeaders().get("Cache-Control").contains("no-store"));
            // Exactly one of each, so the rewrite adds the base tag and bridge script without
            // duplicating them.
            assertEquals(1, count(html, "<base href=\"/app/\">"));
            assertEquals(1, count(html, "window.__miyuNativeBridgeBootstrapDone = true"));
            assertTrue(html.contains("<title>Miyu</title>"));
        }
        WebResourceResponse css = get("https://main.example/app/app.css");
        assertEquals("text/css", css.getMimeType());
        // Files get one year of caching: 31536000 s is 365 × 86400.
        assertEquals("public, max-age=31536000, immutable", css.getResponseHeaders().get("Cache-Control"));
        assertTrue(body(css).contains("#root{"));

        // A missing file gets 404 at the top level and in a subfolder, instead of the shell.
        assertEquals(404, get("https://main.example/app/missing.js").getStatusCode());
        assertEquals(404, get("https://main.example/app/assets/missing.css").getStatusCode());
        // ".." never leaves the web app folder: the whole path is dropped, the shell is served
        for (String url : new String[] {"https://main.example/app/../../escape.js",
                "https://main.example/app/%2e%2e/%2E%2E/escape.js"}) {
            WebResourceResponse escaped = get(url);
            assertEquals(200, escaped.getStatusCode());
            assertTrue(body(escaped).contains("<title>Miyu</title>"));
        }

        // The service-worker client shares the host's routing, so it gives the same answers as the
        // WebView client.
        AssetServiceWorkerClient worker = new AssetServiceWorkerClient(host.assetRouting);
        assertTrue(body(worker.shouldInterceptRequest(new Request("https://main.example/app/chat/3", "GET"))).contains("<title>Miyu</title>"));
        assertEquals("text/css", worker.shouldInterceptRequest(new Request("https://main.example/app/app.css", "GET")).getMimeType());
        assertEquals(404, worker.shouldInterceptRequest(new Request("https://main.example/app/missing.js", "GET")).getStatusCode());
        // A POST to the app page returns null, so it is not answered from assets.
        assertNull(worker.shouldInterceptRequest(new Request("https://main.example/app/", "POST")));
    }

    @Test
    public void onlyHttpsAppUrlsOnTheAppHostAreServed() {
        // Each of these is rejected: plain http, a path that only starts with "/app", a subdomain,
        // another host, and the boot path with an extra segment.
        assertNull(get("http://main.example/app/"));
        assertNull(get("https://main.example/application/index.html"));
        assertNull(get("https://www.main.example/app/"));
        assertNull(get("https://other.example/app/"));
        assertNull(get("https://main.example/__app_native_boot__/extra"));
        // An upper-case scheme and host and "/app" without a trailing slash are still served, so
        // scheme and host match without regard to case.
        assertEquals(200, get("HTTPS://MAIN.EXAMPLE/app").getStatusCode());
        // the legacy string overload takes the same route
        assertNull(client.shouldInterceptRequest(webView, " "));
        assertEquals(200, client.shouldInterceptRequest(webView, "https://main.example/app/").getStatusCode());
    }

    @Test
    public void htmlRewriteKeepsOneBaseTagAndOneBridgeScript() throws IOException {
        WebAssetLoader loader = new WebAssetLoader(RuntimeEnvironment.getApplication());
        // A BASE tag of any case is replaced, leaving one base tag with the app path, and the
        // bootstrap script lands after the original "<Head>" tag with its case kept.
        String withBase = body(loader.buildHtmlResponse(stream("<HTML><Head><BASE href=\"/old/\"></head><body></body></HTML>")));
        assertEquals(1, count(withBase.toLowerCase(), "<base "));
        assertTrue(withBase.contains("<base href=\"/app/\">"));
        assertTrue(withBase.indexOf("__miyuNativeBridgeBootstrapDone") > withBase.indexOf("<Head>"));

        // Without a head, the script is put at the very start and the base tag directly before the
        // content.
        String noHead = body(loader.buildHtmlResponse(stream("<p>x</p>")));
        assertTrue(noHead.contains("<base href=\"/app/\"><p>x</p>"));
        assertTrue(noHead.startsWith("<script>"));

        // A page that already sets the bootstrap flag gets no second script.
        String injected = body(loader.buildHtmlResponse(stream("<head><script>window.__miyuNativeBridgeBootstrapDone=1</script></head>")));
        assertEquals(1, count(injected, "__miyuNativeBridgeBootstrapDone"));
    }

    private WebResourceResponse get(String url) {
        return client.shouldInterceptRequest(webView, new Request(url, "GET"));
    }

    private static InputStream stream(String text) {
        return new java.io.ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the stream until read returns -1, closing it through try-with-resources, then decodes
     * the bytes as UTF-8.
     */
    private static String body(WebResourceResponse response) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getData()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toString("UTF-8");
    }

    /**
     * The next search starts one past the last match, so overlapping matches count: "aaa" holds
     * "aa" twice.
     */
    private static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    /** A request as the WebView hands it to its clients. */
    static final class Request implements WebResourceRequest {
        private final Uri url;
        private final String method;

        Request(String url, String method) {
            // The URL is parsed once here, so getUrl returns the same Uri on every call.
            this.url = Uri.parse(url);
            this.method = method;
        }

        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return method; }
        @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    }
}
