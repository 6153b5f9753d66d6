/*
 * Tests NativeWebViewPool, which holds one spare NativeWebViewHolder in the static pooledHolder
 * field. When an activity is destroyed its holder goes to the pool with its activity cleared, and
 * the next activity takes it and rebinds the host's activity and context base. A trim-memory call
 * at a high enough level, or the loss of its renderer, destroys the pooled holder, and memory
 * pressure is also reported to the active page as a script. setUp clears both static fields so
 * tests don't share holders, and start sets up an activity and idles the main looper so its posted
 * work runs.
 */
package app.webview2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;

import im.miyu.app.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 4: one pooled holder outlives its activity; memory pressure and renderer exits end it. */
@RunWith(RobolectricTestRunner.class)
public class NativeWebViewPoolTest {
    private Application application;

    @Before
    public void setUp() {
        NativeWebViewPool.pooledHolder = null;
        NativeWebViewPool.activeHolderRef = null;
        application = RuntimeEnvironment.getApplication();
    }

    @Test
    public void pooledHolderIsReusedThenFreedOnMemoryPressureAndRendererExit() {
        ActivityController<MainActivity> first = start();
        NativeWebViewHolder holder = first.get().webViewHolder;
        // Destroying the activity moves its holder to the pool and clears the host's activity
        // reference.
        first.pause().stop().destroy();
        assertSame(holder, NativeWebViewPool.pooledHolder);
        assertNull(holder.host.activity);

        ActivityController<MainActivity> second = start();
        // The next activity gets the same holder, now pointing at it through both host.activity
        // and the context wrapper's base, and the pool is empty again.
        assertSame(holder, second.get().webViewHolder);
        assertSame(second.get(), holder.host.activity);
        assertSame(second.get(), holder.host.contextWrapper.getBaseContext());
        assertNull(NativeWebViewPool.pooledHolder);

        // a third activity gets a new holder; the second one's goes to the pool
        ActivityController<MainActivity> third = start();
        NativeWebViewHolder active = third.get().webViewHolder;
        second.pause().stop().destroy();
        assertSame(holder, NativeWebViewPool.pooledHolder);
        // At the running-critical level the pooled holder is destroyed and the pool emptied, while
        // the active page gets a memory-pressure event with severity "critical".
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertTrue(holder.host.destroyed);
        assertNull(NativeWebViewPool.pooledHolder);
        String script = shadowOf(active.host.webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("'miyu:native-memory-pressure'"));
        assertTrue(script, script.contains("\"severity\":\"critical\""));

        third.pause().stop().destroy();
        assertSame(active, NativeWebViewPool.pooledHolder);
        // Renderer loss on the pooled holder destroys it and empties the pool; Gone reports no
        // crash, so a killed renderer is enough.
        shadowOf(active.host.webView).getWebViewClient().onRenderProcessGone(active.host.webView, new Gone());
        assertTrue(active.host.destroyed);
        assertNull(NativeWebViewPool.pooledHolder);
    }

    @Test
    public void anUnhealthyPooledHolderIsDestroyedInsteadOfReused() {
        ActivityController<MainActivity> first = start();
        NativeWebViewHolder holder = first.get().webViewHolder;
        first.pause().stop().destroy();
        // Marking the renderer gone makes the pooled holder unhealthy, so the next start destroys
        // it and builds a fresh one.
        holder.host.renderProcessGone = true;
        NativeWebViewHolder fresh = start().get().webViewHolder;
        assertNotSame(holder, fresh);
        assertTrue(holder.host.destroyed);
        assertFalse(fresh.host.destroyed);
    }

    @Test
    public void trimLevelsMapToTheSeverityThePageIsSent() {
        NativeWebViewHolder active = start().get().webViewHolder;
        // Pairs each trim level with the severity the active page must receive: 10 gives high, 15
        // critical, 20 background, 40 high and 80 critical.
        int[] levels = {10, 15, 20, 40, 80};
        String[] severities = {"high", "critical", "background", "high", "critical"};
        for (int i = 0; i < levels.length; i++) {
            NativeWebViewPool.onTrimMemory(levels[i]);
            String script = shadowOf(active.host.webView).getLastEvaluatedJavascript();
            assertTrue(levels[i] + ": " + script, script.contains("\"severity\":\"" + severities[i] + "\""));
        }
        // below level 10 nothing happens, and a pooled holder is kept
        NativeWebViewHolder pooled = new NativeWebViewHolder(application);
        NativeWebViewPool.pooledHolder = pooled;
        // The moderate level is below 10, so nothing is sent and the pooled holder is neither
        // removed nor destroyed.
        NativeWebViewPool.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        assertSame(pooled, NativeWebViewPool.pooledHolder);
        assertFalse(pooled.host.destroyed);
    }

    private static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** What the WebView reports when the renderer of a pooled page was killed. */
    static final class Gone extends RenderProcessGoneDetail {
        @Override public boolean didCrash() { return false; }
        @Override public int rendererPriorityAtExit() { return 0; }
    }
}
