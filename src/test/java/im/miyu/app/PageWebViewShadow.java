package im.miyu.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * WebViewApkShadow that keeps every script the app evaluates with its callback, and every
 * visual-state callback, so a test can answer them as the page and the renderer would; it also
 * tells whether the WebView is paused.
 */
@Implements(WebView.class)
public class PageWebViewShadow extends WebViewApkShadow {
    public final List<Object[]> scripts = new ArrayList<>();
    public final List<WebView.VisualStateCallback> frames = new ArrayList<>();
    /** Every script evaluated, in order (a test may clear it); evaluatedCallbacks holds their callbacks. */
    public final List<String> evaluated = new ArrayList<>();
    public final List<ValueCallback<String>> evaluatedCallbacks = new ArrayList<>();
    public boolean paused;

    @Implementation
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Implementation
    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        evaluated.add(script);
        evaluatedCallbacks.add(callback);
        if (callback != null) {
            scripts.add(new Object[] {script, callback});
        }
    }

    @Implementation
    protected void postVisualStateCallback(long requestId, WebView.VisualStateCallback callback) {
        frames.add(callback);
    }

    /** Answers every pending script that contains marker; returns how many were answered. */
    @SuppressWarnings("unchecked")
    public int answer(String marker, String value) {
        int count = 0;
        for (Object[] entry : new ArrayList<>(scripts)) {
            if (((String) entry[0]).contains(marker)) {
                scripts.remove(entry);
                ((ValueCallback<String>) entry[1]).onReceiveValue(value);
                count++;
            }
        }
        return count;
    }

    /** Draws a frame: every pending visual-state callback completes. */
    public void drawFrame() {
        List<WebView.VisualStateCallback> pending = new ArrayList<>(frames);
        frames.clear();
        for (WebView.VisualStateCallback callback : pending) {
            callback.onComplete(0L);
        }
    }
}
