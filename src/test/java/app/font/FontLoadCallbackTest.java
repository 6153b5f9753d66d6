/*
 * Exercises FontLoadCallback, which puts a retrieved typeface on a weakly held TextView when its
 * TextViewFontState still asks for it. A Robolectric shadow records each three-argument
 * Typeface.create call, so a test can tell whether a weight and italic were applied. The cases
 * cover a weighted italic font, an unset weight, an SDK below 28, a state that is no longer
 * pending, and a view attached to a window, where the font arrives through the main looper.
 */
package app.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FontLoadCallbackTest.RecordingTypeface.class)
public class FontLoadCallbackTest {

    /** Robolectric's typeface, noting the weight and italic asked of Typeface.create. */
    @Implements(Typeface.class)
    public static class RecordingTypeface extends ShadowLegacyTypeface {
        /**
         * Static, so a test can reset it to null first and then see whether create was called at
         * all.
         */
        static String lastCreate;

        @Implementation
        protected static Typeface create(Typeface family, int weight, boolean italic) {
            lastCreate = weight + (italic ? " italic" : "");
            return ShadowLegacyTypeface.create(family, weight, italic);
        }
    }

    /**
     * applyPending marks a request whose result should still reach the view. A new state without
     * it stands for a stale request.
     */
    private static TextViewFontState pending() {
        TextViewFontState state = new TextViewFontState();
        state.applyPending = true;
        return state;
    }

    @Test
    public void retrievedFontReachesItsTextViewWithWeightAndItalic() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        TextViewFontState state = pending();
        RecordingTypeface.lastCreate = null;
        new FontLoadCallback(state, 700, Typeface.ITALIC, new WeakReference<>(view)).onFontRetrieved(Typeface.SANS_SERIF);

        assertEquals("700 italic", RecordingTypeface.lastCreate);
        // The view gets a new typeface derived from SANS_SERIF, and it is the same object the
        // state keeps in pendingTypeface.
        assertNotSame(Typeface.SANS_SERIF, view.getTypeface());
        assertSame(state.pendingTypeface, view.getTypeface());
    }

    @Test
    public void weightIsLeftAloneWhenUnsetOrBeforeApi28AndStaleRequestsAreIgnored() {
        RecordingTypeface.lastCreate = null;
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        // A weight of -1 means no weight is set, so MONOSPACE is applied as it is and no derived
        // typeface is built.
        new FontLoadCallback(pending(), -1, Typeface.ITALIC, new WeakReference<>(view)).onFontRetrieved(Typeface.MONOSPACE);
        assertSame(Typeface.MONOSPACE, view.getTypeface());

        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced below 28, where the weight form of Typeface.create exists. The finally
        // block restores it so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            new FontLoadCallback(pending(), 700, 0, new WeakReference<>(view)).onFontRetrieved(Typeface.SERIF);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertSame(Typeface.SERIF, view.getTypeface());
        assertNull(RecordingTypeface.lastCreate);

        TextViewFontState stale = new TextViewFontState();
        new FontLoadCallback(stale, 700, 0, new WeakReference<>(view)).onFontRetrieved(Typeface.SANS_SERIF);
        assertNull(stale.pendingTypeface);
        assertSame(Typeface.SERIF, view.getTypeface());
    }

    @Test
    public void attachedViewGetsTheFontOnItsUiQueueWithTheRequestedStyle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView view = new TextView(activity);
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isAttachedToWindow());
        // Pausing the main looper holds back posted work, so the next assertion sees the view
        // before the queued font update runs.
        shadowOf(Looper.getMainLooper()).pause();
        TextViewFontState state = pending();
        state.textStyle = Typeface.BOLD;
        new FontLoadCallback(state, -1, 0, new WeakReference<>(view)).onFontRetrieved(Typeface.SERIF);
        assertFalse(view.getTypeface() != null && view.getTypeface().getStyle() == Typeface.BOLD);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Typeface.BOLD, view.getTypeface().getStyle());
    }
}
