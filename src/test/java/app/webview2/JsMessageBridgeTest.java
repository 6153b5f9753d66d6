/*
 * Verifies the JavaScript interface registered as "MiyuBridge". A JSON message posted to it on
 * another thread runs its handler on the main looper, and the outcome is sent back to the page as
 * a resolve or reject script evaluated in the WebView. setUp empties the static pool so each test
 * gets a fresh activity and holder, then fetches the bridge from the shadow WebView. lastScript
 * reads the most recent evaluated script, and tests compare it before and after a call to see that
 * nothing was sent.
 */
package app.webview2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import im.miyu.app.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowWebView;

/** Job 3: a message the page posts to window.MiyuBridge reaches the activity, and errors go back. */
@RunWith(RobolectricTestRunner.class)
public class JsMessageBridgeTest {
    /**
     * The %s is replaced by the message id, which the reply script echoes back.
     */
    private static final String COPY = "{\"id\":\"%s\",\"type\":\"system.copyText\",\"payload\":{\"text\":\"hi\"}}";

    private MainActivity activity;
    private WebView webView;
    private JsMessageBridge bridge;

    @Before
    public void setUp() {
        // Without this, a holder pooled by an earlier test could be handed to this activity.
        NativeWebViewPool.pooledHolder = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        webView = activity.webViewHolder.host.webView;
        bridge = (JsMessageBridge) shadowOf(webView).getJavascriptInterface("MiyuBridge");
    }

    @Test
    public void pageMessagesReachTheActivityOnTheMainThreadAndFailuresAreRejected() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String before = lastScript();
        postFromJavaBridgeThread(String.format(COPY, "c1"));
        // Right after the call returns, the handler has not run: the clipboard is empty and no
        // script was sent, because the work waits on the main looper.
        assertFalse(clipboard.hasPrimaryClip());
        assertEquals(before, lastScript());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hi", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A success resolves the message's id with the JSON result written as a JavaScript string
        // literal.
        assertEquals("window.__miyuNativeBridgeResolve(\"c1\", \"{\\\"ok\\\":true}\");", lastScript());

        // the handler throws (this device has no clipboard service): the page gets INTERNAL_ERROR
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((ShadowContextImpl) Shadow.extract(second.getBaseContext())).removeSystemService(Context.CLIPBOARD_SERVICE);
        // The second activity has its own WebView, so later scripts are read from it.
        webView = second.webViewHolder.host.webView;
        bridge = (JsMessageBridge) shadowOf(webView).getJavascriptInterface("MiyuBridge");
        bridge.postMessage(String.format(COPY, "c2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastScript(), lastScript().startsWith("window.__miyuNativeBridgeReject(\"c2\", \"INTERNAL_ERROR\", \""));

        before = lastScript();
        // Malformed JSON and a null message are dropped without any script back to the page.
        bridge.postMessage("not json");
        bridge.postMessage(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, lastScript());
    }

    @Test
    public void rejectionsQuoteWhatThePageSent() {
        // The id and the type come from the page and contain quotes, a script end tag and slashes.
        bridge.postMessage("{\"id\":\"a'b\\\"c\",\"type\":\"x\\\");alert(1);//</script>\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // In the output, double quotes are backslash-escaped and "/" becomes "\/", so "</script>"
        // cannot close a script tag; single quotes stay as they are inside the double-quoted
        // literal.
        assertEquals("window.__miyuNativeBridgeReject(\"a'b\\\"c\", \"UNSUPPORTED_TYPE\", "
                + "\"Unsupported bridge message type: x\\\");alert(1);\\/\\/<\\/script>\");", lastScript());
    }

    @Test
    public void aMessageWithNoActivityAttachedIsDropped() {
        // Suspending the holder detaches the activity, so a later message produces no script.
        activity.webViewHolder.suspend(activity.getApplication());
        String before = lastScript();
        bridge.postMessage("{\"id\":\"d1\",\"type\":\"x\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, lastScript());
    }

    private String lastScript() {
        return ((ShadowWebView) Shadow.extract(webView)).getLastEvaluatedJavascript();
    }

    /**
     * Runs postMessage on a thread named like the WebView's bridge thread and joins it, so the
     * call is off the main thread but finished before the test checks anything.
     */
    private void postFromJavaBridgeThread(String message) throws InterruptedException {
        Thread thread = new Thread(() -> bridge.postMessage(message), "JavaBridge");
        thread.start();
        thread.join();
    }
}
