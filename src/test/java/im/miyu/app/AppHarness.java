package im.miyu.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.webview2.AppUrls;
import app.webview2.NativeWebViewPool;
import app.webview2.WebViewKernelManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * Starts MainActivity in the foreground and plays the page's part: its navigations, load errors,
 * renderer loss and the answers to the app's scripts (PageWebViewShadow).
 */
public abstract class AppHarness {
    static final String APP = "https://main.example/app/?v=1.0.0";
    static final String PAGE = APP + "#/chat/7";
    static final String PROBE = "probe: '";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    HttpServer server;
    List<Object> primary;
    List<Object> fallback;

    /** Runs before the activity starts. */
    void configure() throws Exception {
    }

    @Before
    public void launch() throws Exception {
        // The first start of the process refreshes the kernel in the background; it ends first.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("NativeWebViewKernelRefresh")) {
                thread.join(30000);
            }
        }
        NativeWebViewPool.pooledHolder = null;
        WebViewKernelManager.resetProgress();
        // No test reaches the app's hosts; a test that needs a server adds its local one.
        primary = new ArrayList<>(AppUrls.primaryHosts);
        fallback = new ArrayList<>(AppUrls.fallbackHosts);
        AppUrls.primaryHosts.clear();
        AppUrls.fallbackHosts.clear();
        configure();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        activity = controller.get();
    }

    @After
    public void restoreHosts() {
        AppUrls.primaryHosts.clear();
        AppUrls.fallbackHosts.clear();
        AppUrls.primaryHosts.addAll(primary);
        AppUrls.fallbackHosts.addAll(fallback);
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves path on a local server that the app takes as its only host. */
    void serve(String path, HttpHandler handler) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            AppUrls.fallbackHosts.add("http://127.0.0.1:" + server.getAddress().getPort());
        }
        server.createContext(path, handler);
    }

    static HttpHandler text(String body) {
        return exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        };
    }

    /** Runs the main looper while background work goes on, until the overlay shows text. */
    void await(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !overlayText().contains(text); i++) {
            Thread.sleep(50);
            idle(100);
        }
        if (!overlayText().contains(text)) {
            throw new AssertionError("no \"" + text + "\" in\n" + overlayText());
        }
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    WebView web() {
        return activity.webViewHolder.host.webView;
    }

    static PageWebViewShadow page(WebView view) {
        return (PageWebViewShadow) Shadow.extract(view);
    }

    /** The boot page of the current WebView leads on to url, as its script does. */
    WebView open(String url) {
        WebView view = web();
        view.loadUrl(url);
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        return view;
    }

    WebView show(String url) {
        WebView view = open(url);
        shadowOf(view).getWebViewClient().onPageCommitVisible(view, url);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        return view;
    }

    /** Answers the health probes, draws a frame and confirms the document, as a healthy page. */
    static void settle(WebView view, String url) {
        page(view).answer(PROBE, report(url, true).toString());
        page(view).drawFrame();
        page(view).answer("expectedId", "true");
    }

    /** Lets ms pass while the page at url answers the app as a healthy page does. */
    static void live(WebView view, String url, long ms) {
        for (long t = 0; t < ms; t += 100) {
            idle(100);
            settle(view, url);
        }
    }

    void pauseResume() {
        controller.pause();
        controller.resume();
        idle(0);
    }

    static void fail(WebView view, String url, String description) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return description; }
        };
        shadowOf(view).getWebViewClient().onReceivedError(view, request, error);
    }

    static void crash(WebView view, boolean didCrash) {
        shadowOf(view).getWebViewClient().onRenderProcessGone(view, new RenderProcessGoneDetail() {
            public boolean didCrash() { return didCrash; }
            public int rendererPriorityAtExit() { return 0; }
        });
    }

    /** A health report as the probe script builds it; an unhealthy one has an empty #root. */
    static JSONObject report(String href, boolean healthy) {
        try {
            return new JSONObject().put("ok", true).put("href", href).put("documentId", "doc-1")
                    .put("routeReadinessSupported", true).put("routeReadyHref", href).put("routeReadyNonce", 1)
                    .put("readyState", "complete").put("startupState", "ready").put("htmlSource", "apk")
                    .put("htmlVersion", "1.0.0").put("rootChildren", healthy ? 1 : 0).put("rootRendered", true)
                    .put("rootVisibleContentCount", 3).put("viewportWidth", 360).put("viewportHeight", 640);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    boolean overlayShown() {
        return activity.errorOverlay.getVisibility() == View.VISIBLE;
    }

    /** Texts of the overlay's visible views, one a line. */
    String overlayText() {
        StringBuilder out = new StringBuilder();
        visit(activity.errorOverlay, out, null);
        return out.toString();
    }

    /** Clicks the visible overlay view showing exactly text. */
    void click(String text) {
        View view = visit(activity.errorOverlay, new StringBuilder(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in\n" + overlayText());
        }
        view.performClick();
    }

    static View visit(View view, StringBuilder out, String wanted) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
            return wanted != null && wanted.contentEquals(((TextView) view).getText()) ? view : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = visit(((ViewGroup) view).getChildAt(i), out, wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
