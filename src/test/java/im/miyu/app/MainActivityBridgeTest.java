/*
 * Robolectric tests that drive MainActivity's native bridge the way the page does. Each test posts
 * a JSON envelope {id, type, payload} through the object registered as "MiyuBridge" and then runs
 * the main looper. The answer is read back from the scripts that PageWebViewShadow recorded as
 * evaluated: a call to window.__miyuNativeBridgeResolve or window.__miyuNativeBridgeReject whose
 * first argument is the message id. Jobs that start another activity (gallery picker, camera,
 * document creation, file chooser) are finished by answer(), which takes the started-for-result
 * intent and feeds a result back. Each test starts from a newly set-up activity with an empty
 * pool, and stop() shuts down any local HttpServer a test started.
 */
package im.miyu.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.webview2.AppUrls;
import app.webview2.JsMessageBridge;
import app.webview2.NativeWebViewHolder;
import app.webview2.NativeWebViewPool;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The page's window.MiyuBridge messages, the file input and the activity results behind them. Messages go
 * in through the JsMessageBridge the WebView holds; replies are the scripts the app evaluates in it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebViewShadow.class)
public class MainActivityBridgeTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private NativeWebViewHolder holder;
    private WebView webView;
    private ShadowActivity shadowActivity;
    /**
     * Local HTTP server started by serve() for the manifest tests; it stays null in the other
     * tests, which is why stop() checks it.
     */
    private HttpServer server;

    @Before
    public void startApp() {
        // Clears the static pool first, so the new activity does not take over a holder that an
        // earlier test left in NativeWebViewPool.
        NativeWebViewPool.pooledHolder = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs the posted start-up work, so that webViewHolder is set before it is read.
        idle();
        holder = activity.webViewHolder;
        assertNotNull("the start-up chain attaches a WebView", holder);
        webView = holder.host.webView;
        shadowActivity = shadowOf(activity);
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        // Cleared again so this activity's holder is not offered to the next test.
        NativeWebViewPool.pooledHolder = null;
    }

    // ---- jobs -------------------------------------------------------------------------------

    @Test
    public void openUrlSendsOtherSitesToAViewIntentAndLoadsAppUrlsInTheWebView() throws Exception {
        // A URL outside the app is handed to the system as an ACTION_VIEW intent, and the page
        // gets {external:true}.
        post("o1", "system.openUrl", new JSONObject().put("url", "https://example.org/news?id=1"));
        Intent view = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/news?id=1"), view.getData());
        assertTrue(resolved("o1").getBoolean("external"));

        // A URL under the app's own base stays in the WebView: nothing is started, and the app URL
        // can be recovered from the loaded URL through AppUrls.extractAppFragment.
        String appUrl = "https://main.example/app/#/chat/42";
        post("o2", "system.openUrl", new JSONObject().put("url", appUrl));
        assertNull(shadowActivity.getNextStartedActivity());
        assertEquals(appUrl, AppUrls.extractAppFragment(shadowOf(webView).getLastLoadedUrl()));
        assertFalse(resolved("o2").getBoolean("external"));
    }

    @Test
    public void routeReadyIsAnsweredFromTheHoldersState() throws Exception {
        // Puts the holder into the state of a page that reported doc-1 ready with nonce 3, so a
        // matching report is both accepted and interactive.
        markRouteReady("doc-1", 3L);
        routeReady("r1", "doc-1", 3L, "true");
        assertEquals("{\"accepted\":true,\"interactive\":true}", resolved("r1").toString());

        holder.reset(false); // a new navigation started: nothing is ready yet
        routeReady("r2", "doc-1", 3L, "true");
        // After reset, readyGeneration no longer matches the new navigation, so the same report
        // gets false for both fields.
        assertEquals("{\"accepted\":false,\"interactive\":false}", resolved("r2").toString());
    }

    @Test
    public void manifestIsTheServedTextOrNetworkErrorWhenNothingAnswers() throws Exception {
        // The served body comes back verbatim as the second argument of the resolve call.
        String manifest = "{\"versionCode\":7,\"url\":\"https://main.example/app.apk\"}";
        String url = serve("/manifest.json", 200, manifest);
        post("m1", "system.fetchManifest", new JSONObject().put("sources", new JSONArray().put(url)));
        // awaitReply polls rather than reading once, because this answer only arrives after a
        // network fetch.
        assertEquals(manifest, awaitReply("__miyuNativeBridgeResolve", "m1").getString(1));

        // With the server stopped, the same URL gets no answer. server is nulled so that stop()
        // does not stop it a second time.
        server.stop(0);
        server = null;
        post("m2", "system.fetchManifest", new JSONObject().put("sources", new JSONArray().put(url)));
        assertEquals("NETWORK_ERROR", awaitReply("__miyuNativeBridgeReject", "m2").getString(1));
    }

    @Test
    public void pickedImageIsADataUrlCancelIsCancelledAndARefusedCameraIsPermissionDenied() throws Exception {
        // A few arbitrary bytes. The expected result shows they are base64-encoded unchanged,
        // without line breaks, under an image/jpeg prefix.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Uri picked = Uri.parse("content://test.pictures/1");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(image));
        post("i1", "system.pickImage", new JSONObject().put("source", "gallery"));
        answer(Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("data:image/jpeg;base64," + Base64.encodeToString(image, Base64.NO_WRAP), resolved("i1").getString("dataUrl"));

        // An empty payload still goes to the gallery picker. A cancelled pick resolves with
        // {cancelled:true} rather than rejecting.
        post("i2", "system.pickImage", new JSONObject());
        answer(Intent.ACTION_GET_CONTENT, Activity.RESULT_CANCELED, null);
        assertTrue(resolved("i2").getBoolean("cancelled"));

        post("c1", "system.pickImage", new JSONObject().put("source", "camera"));
        // Without the CAMERA grant the app first asks for the permission, and Robolectric records
        // that request as a started activity.
        ShadowActivity.PermissionsRequest ask = shadowActivity.getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, ask.requestedPermissions);
        assertEquals("no camera before the grant", PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowActivity.getNextStartedActivityForResult().intent.getAction());
        // Delivering the denial by hand, then idling, lets the rejection reach the page.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("PERMISSION_DENIED", rejected("c1"));
    }

    @Test
    public void savedTextIsWrittenToTheCreatedDocumentAndCancelIsCancelled() throws Exception {
        // The registered output stream collects whatever the app writes to the chosen document.
        Uri document = Uri.parse("content://test.documents/notes.txt");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        post("s1", "system.saveText", new JSONObject().put("content", "你好 miyu\n").put("fileName", "notes.txt"));
        Intent create = answer(Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals("notes.txt", create.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(resolved("s1").getBoolean("ok"));
        // The file gets a U+FEFF byte-order mark before the UTF-8 text, so the non-ASCII content
        // round-trips exactly.
        assertEquals("\uFEFF你好 miyu\n", new String(written.toByteArray(), UTF_8));

        // A save with no fileName. Unlike pickImage, a cancelled save rejects with CANCELLED
        // instead of resolving.
        post("s2", "system.saveText", new JSONObject().put("content", "x"));
        answer(Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_CANCELED, null);
        assertEquals("CANCELLED", rejected("s2"));
    }

    @Test
    public void fileInputReceivesTheChosenFileAndNullOnCancel() {
        Uri file = Uri.parse("content://test.files/report.pdf");
        // showChooser plays the WebView calling onShowFileChooser; the returned list records each
        // value the page's callback receives.
        List<Uri[]> received = showChooser(WebChromeClient.FileChooserParams.MODE_OPEN, "application/pdf");
        answer(Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, received.get(0));

        List<Uri[]> cancelled = showChooser(WebChromeClient.FileChooserParams.MODE_OPEN, "");
        answer(Intent.ACTION_GET_CONTENT, Activity.RESULT_CANCELED, null);
        // A cancelled chooser still answers exactly once, with null, as the WebView callback
        // requires.
        assertEquals(1, cancelled.size());
        assertNull(cancelled.get(0));
    }

    @Test
    public void unknownTypeAndThrowingHandlerAreAnsweredWithAnErrorForTheMessageId() throws Exception {
        // The id contains a double quote. reply() parses the reply arguments as JSON, so the test
        // only passes if the id is escaped in the evaluated script.
        post("u\"1", "system.noSuchThing", new JSONObject());
        assertEquals("UNSUPPORTED_TYPE", rejected("u\"1"));

        // Without a clipboard service the copyText handler throws.
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).removeSystemService(Context.CLIPBOARD_SERVICE);
        post("t1", "system.copyText", new JSONObject().put("text", "x"));
        // An exception in a handler still produces a reply for that message id, with code
        // INTERNAL_ERROR.
        assertEquals("INTERNAL_ERROR", rejected("t1"));
    }

    // ---- rules the jobs rest on -------------------------------------------------------------

    @Test
    public void routeIsAcceptedOnlyForALiveFreshDocumentAndInteractiveOnlyForItsOwnNonce() throws Exception {
        // The holder holds doc-1 with nonce 3. Each following report changes one condition, and
        // the expected answer shows which condition gates accepted and which gates interactive.
        markRouteReady("doc-1", 3L);
        routeReady("r1", "doc-1", 3L, "false"); // the page's own identity check failed
        assertFalse(resolved("r1").getBoolean("accepted"));

        routeReady("r2", "doc-1", 4L, "true"); // a newer route than the one the holder saw ready
        assertEquals("{\"accepted\":true,\"interactive\":false}", resolved("r2").toString());

        holder.trimHistory(); // the document was retired (reloaded)
        routeReady("r3", "doc-1", 3L, "true");
        assertFalse(resolved("r3").getBoolean("accepted"));

        activity.active = false; // no live page: answered at once, not accepted
        // This report has no href or nonce; with the page inactive, the bridge answers without
        // evaluating any identity-check script.
        post("r4", "system.routeReady", new JSONObject().put("documentId", "doc-1").put("visual", true));
        assertEquals("{\"accepted\":false,\"interactive\":false}", resolved("r4").toString());
    }

    @Test
    public void manifestFallsThroughFailingSourcesAndKeySelectsTheEntry() throws Exception {
        // The manifest holds entries keyed by package name; the "key" field selects one, and the
        // page receives that entry serialized alone.
        String good = serve("/m.json", 200, "{\"im.miyu.app\":{\"versionCode\":9},\"other\":{}}");
        // Same server, other path; its context, added below, answers 500.
        String broken = good.replace("/m.json", "/missing.json");
        server.createContext("/missing.json", exchange -> reply(exchange, 500, "oops"));
        server.createContext("/html", exchange -> reply(exchange, 200, "<html>"));
        // The failing source is listed first, so the test checks that the bridge moves on to the
        // next source.
        post("m1", "system.fetchManifest", new JSONObject().put("sources", new JSONArray().put(broken).put(good)).put("key", "im.miyu.app"));
        assertEquals("{\"versionCode\":9}", awaitReply("__miyuNativeBridgeResolve", "m1").getString(1));

        // A 200 response whose body is not JSON counts as a failure too, and with no other source
        // the answer is NETWORK_ERROR.
        post("m2", "system.fetchManifest", new JSONObject().put("sources", new JSONArray().put(good.replace("/m.json", "/html"))));
        assertEquals("NETWORK_ERROR", awaitReply("__miyuNativeBridgeReject", "m2").getString(1));
    }

    @Test
    public void imageRequestRulesNewerRequestEmptyImageAndGrantedCamera() throws Exception {
        // Two picks in a row, neither answered in between; the first is resolved as cancelled when
        // the second arrives.
        post("i1", "system.pickImage", new JSONObject());
        post("i2", "system.pickImage", new JSONObject());
        assertTrue("a newer request cancels the waiting one", resolved("i1").getBoolean("cancelled"));
        Uri empty = Uri.parse("content://test.pictures/empty");
        shadowOf(activity.getContentResolver()).registerInputStream(empty, new ByteArrayInputStream(new byte[0]));
        // The picker result now belongs to i2. An empty stream counts as a failed read.
        answer(Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, new Intent().setData(empty));
        assertEquals("READ_FAILED", rejected("i2"));

        // With the permission already granted, the camera intent is started directly and there is
        // no permission prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        post("c1", "system.pickImage", new JSONObject().put("source", "camera").put("quality", 50));
        // The camera answers with a Bitmap in the "data" extra, where ACTION_IMAGE_CAPTURE puts
        // its thumbnail when no output URI is given.
        Bitmap photo = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        answer(MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        JSONObject shot = resolved("c1");
        assertEquals("jpeg", shot.getString("format"));
        assertTrue(shot.getString("dataUrl").startsWith("data:image/jpeg;base64,"));
    }

    @Test
    public void saveRulesMissingDocumentFailingWriteAndReplacedRequest() throws Exception {
        post("s1", "system.saveText", new JSONObject().put("content", "a"));
        post("s2", "system.saveText", new JSONObject().put("content", "b"));
        assertEquals("a newer save cancels the waiting one", "CANCELLED", rejected("s1"));
        // RESULT_OK with no document URI in the result intent is rejected as INVALID_RESULT.
        answer(Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, new Intent());
        assertEquals("INVALID_RESULT", rejected("s2"));

        Uri document = Uri.parse("content://test.documents/full.txt");
        // Every write throws, so the save fails partway and is rejected as WRITE_FAILED.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        });
        post("s3", "system.saveText", new JSONObject().put("content", "c"));
        answer(Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, new Intent().setData(document));
        assertEquals("WRITE_FAILED", rejected("s3"));
    }

    @Test
    public void secondChooserCancelsTheFirstAndMultipleSelectionDeliversEveryFile() {
        List<Uri[]> first = showChooser(WebChromeClient.FileChooserParams.MODE_OPEN, "image/*");
        // Opening a second chooser while the first waits answers the first with null. The second
        // chooser's accept list mixes a MIME type and a file extension.
        List<Uri[]> second = showChooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/png,.pdf");
        assertEquals(1, first.size());
        assertNull(first.get(0));
        Uri a = Uri.parse("content://test.files/a.png");
        Uri b = Uri.parse("content://test.files/b.pdf");
        // A multiple selection arrives as ClipData items, not as the intent's data URI.
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent selection = new Intent();
        selection.setClipData(clip);
        Intent chooser = answer(Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, selection);
        assertTrue(chooser.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // The expected extras show the accept list split on commas, ".pdf" mapped to
        // application/pdf, and multiple selection allowed because of MODE_OPEN_MULTIPLE.
        assertArrayEquals(new String[] {"image/png", "application/pdf"}, chooser.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertArrayEquals(new Uri[] {a, b}, second.get(0));
        // The first chooser's callback was not called again by the second answer.
        assertEquals(1, first.size());
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static void idle() {
        // Runs the main-looper tasks that are already due, so replies posted by the handlers are
        // recorded before the test looks for them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page calling window.MiyuBridge.postMessage(json). */
    private void post(String id, String type, JSONObject payload) throws Exception {
        // The object the activity registered as "MiyuBridge", reached through the shadow's record
        // of JavaScript interfaces.
        JsMessageBridge bridge = (JsMessageBridge) shadowOf(webView).getJavascriptInterface("MiyuBridge");
        bridge.postMessage(new JSONObject().put("id", id).put("type", type).put("payload", payload).toString());
        idle();
    }

    private PageWebViewShadow recorder() {
        return Shadow.extract(webView);
    }

    /** The arguments of the window.&lt;function&gt;(…) reply for id, or null. */
    private JSONArray reply(String function, String id) throws Exception {
        // Example: window.__miyuNativeBridgeResolve("o1", "{\"external\":true}"); loses the prefix
        // and the trailing ");", gets wrapped in brackets, and parses as ["o1",
        // "{\"external\":true}"]. The first element is the id, the second the result string.
        String prefix = "window." + function + "(";
        // Loops over a copy, so scripts added while the loop runs do not disturb it. The first
        // match for the id wins.
        for (String script : new ArrayList<>(recorder().evaluated)) {
            if (script.startsWith(prefix) && script.endsWith(");")) {
                JSONArray args = new JSONArray("[" + script.substring(prefix.length(), script.length() - 2) + "]");
                if (id.equals(args.getString(0))) {
                    return args;
                }
            }
        }
        return null;
    }

    private JSONArray awaitReply(String function, String id) throws Exception {
        // Up to 500 rounds, 20 ms apart (about 10 s). Each round idles the looper, so a reply
        // posted back from the fetch gets to run.
        for (int i = 0; i < 500; i++) {
            idle();
            JSONArray args = reply(function, id);
            if (args != null) {
                return args;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + function + " for " + id);
    }

    private JSONObject resolved(String id) throws Exception {
        // Fails if the id was rejected, and shows the rejection's arguments in the failure
        // message.
        assertNull("rejected: " + reply("__miyuNativeBridgeReject", id), reply("__miyuNativeBridgeReject", id));
        JSONArray args = reply("__miyuNativeBridgeResolve", id);
        assertNotNull("no reply for " + id, args);
        // The second argument is a JSON string, parsed here into the result object.
        return new JSONObject(args.getString(1));
    }

    /** The error code the page got for id. */
    private String rejected(String id) throws Exception {
        assertNull("resolved", reply("__miyuNativeBridgeResolve", id));
        JSONArray args = reply("__miyuNativeBridgeReject", id);
        assertNotNull("no error reply for " + id, args);
        // The error code is the reject call's second argument.
        return args.getString(1);
    }

    /** The picker / camera / document app answering the activity the app started last; returns its intent. */
    private Intent answer(String action, int resultCode, Intent data) {
        // Takes the next activity the app started for a result. Checking its action makes a test
        // fail if a different job opened something.
        ShadowActivity.IntentForResult started = shadowActivity.getNextStartedActivityForResult();
        assertNotNull("nothing started for " + action, started);
        assertEquals(action, started.intent.getAction());
        // Delivers the result through onActivityResult with the intent's request code, as the
        // picker or camera would.
        shadowActivity.receiveResult(started.intent, resultCode, data);
        idle();
        return started.intent;
    }

    /** The holder's state after the page at its current URL reported documentId ready with nonce. */
    private void markRouteReady(String documentId, long nonce) {
        holder.loading = false;
        // Matching readyGeneration to the current generation ties the readiness to this
        // navigation; reset(false) moves the generation on and breaks the match.
        holder.readyGeneration = holder.generation;
        holder.routeReady = true;
        holder.routeDocumentId = documentId;
        // The route href is the current URL, the same href that routeReady() sends, so only the
        // document id and nonce differ between tests.
        holder.routeHref = holder.currentUrl();
        holder.routeNonce = nonce;
    }

    /** A visual route-ready message for the current URL, the page's identity check answering checkResult. */
    private void routeReady(String id, String documentId, long nonce, String checkResult) throws Exception {
        // Counts the scripts first, so the search below looks only at scripts evaluated for this
        // message.
        int before = recorder().evaluated.size();
        post(id, "system.routeReady", new JSONObject().put("documentId", documentId).put("href", holder.currentUrl())
                .put("nonce", nonce).put("visual", true));
        List<String> scripts = recorder().evaluated;
        int index = before;
        // The bridge checks the page's identity with a script holding var expectedId =
        // "<documentId>". The loop finds that script; it would run past the end if the script were
        // never evaluated.
        while (!scripts.get(index).contains("var expectedId = " + JSONObject.quote(documentId))) {
            index++;
        }
        // evaluatedCallbacks lines up with evaluated by index. Calling the callback with "true" or
        // "false" plays the page's answer to the check.
        recorder().evaluatedCallbacks.get(index).onReceiveValue(checkResult);
        idle();
    }

    /** The page's &lt;input type=file accept=…&gt; opening the chooser; collects what the page receives. */
    private List<Uri[]> showChooser(int mode, String accept) {
        List<Uri[]> received = new ArrayList<>();
        // Minimal params: one accept entry, no capture, and a plain GET_CONTENT intent. The tests
        // still expect the app to build its own chooser intent.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return new String[] {accept}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
            }
        };
        // Returning true means the app kept the callback; received::add stands in for the page's
        // ValueCallback.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, received::add, params));
        return received;
    }

    private String serve(String path, int status, String body) throws IOException {
        // Port 0 lets the system pick a free port; the returned URL carries the actual port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> reply(exchange, status, body));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        // Sends the exact body length. Closing the response body, here by try-with-resources,
        // completes the exchange.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
