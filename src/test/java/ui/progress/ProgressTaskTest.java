/*
 * Exercises ProgressTask and ProgressUpdater on a horizontal ProgressIndicator. Code 0 shows the
 * indicator and code 1 hides it, but the view turns INVISIBLE only once neither its progress
 * drawable nor its indeterminate drawable is still visible. The updater test also checks two
 * things: progress set while indeterminate is held back and applied when that mode is turned off,
 * and a stored visibility is applied unless a hide has been requested.
 */
package ui.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProgressTaskTest {

    /**
     * Each indicator starts GONE so the show task's change is visible, and the horizontal style
     * gives a determinate bar.
     */
    private static ProgressIndicator indicator() {
        AttributeSet horizontal = Robolectric.buildAttributeSet()
                .setStyleAttribute("@android:style/Widget.ProgressBar.Horizontal").build();
        ProgressIndicator indicator = new ProgressIndicator(RuntimeEnvironment.getApplication(), horizontal);
        indicator.setVisibility(View.GONE);
        return indicator;
    }

    @Test
    public void showTaskShowsAndHideTaskHidesTheIndicator() {
        ProgressIndicator indicator = indicator();
        assertFalse(indicator.isIndeterminate());
        // The indeterminate drawable is already an IndicatorDrawable while the indicator is in
        // determinate mode.
        assertTrue(indicator.getIndeterminateDrawable() instanceof IndicatorDrawable);
        new ProgressTask(indicator, 0).run();
        assertEquals(View.VISIBLE, indicator.getVisibility());
        new ProgressTask(indicator, 1).run();
        assertFalse(indicator.getCurrentDrawable().isVisible());
        assertEquals(View.INVISIBLE, indicator.getVisibility());
    }

    @Test
    public void hideKeepsTheViewWhileTheOtherDrawableIsStillVisible() {
        ProgressIndicator indicator = indicator();
        // A plain drawable that starts hidden lets the test switch the indeterminate drawable's
        // visibility by hand.
        indicator.setIndeterminateDrawable(new ColorDrawable());
        assertFalse(indicator.getIndeterminateDrawable().isVisible());
        new ProgressTask(indicator, 0).run();
        // e.g. the indeterminate drawable still fading out after a mode switch
        indicator.getIndeterminateDrawable().setVisible(true, false);
        // Hiding turns the progress drawable off but keeps the view VISIBLE while the
        // indeterminate drawable is still showing.
        new ProgressTask(indicator, 1).run();
        assertFalse(indicator.getProgressDrawable().isVisible());
        assertEquals(View.VISIBLE, indicator.getVisibility());
        indicator.getIndeterminateDrawable().setVisible(false, false);
        new ProgressTask(indicator, 1).run();
        assertEquals(View.INVISIBLE, indicator.getVisibility());
    }

    @Test
    public void updatersApplyStoredProgressAfterIndeterminateAndStoredVisibilityUnlessHiding() {
        ProgressIndicator indicator = indicator();
        indicator.setIndeterminate(true);
        // While indeterminate, the progress stays 0; updater 0 turns indeterminate off and then
        // applies the stored 40.
        indicator.setProgressCompat(40, false);
        assertEquals(0, indicator.getProgress());
        new ProgressUpdater(indicator, 0).apply();
        assertFalse(indicator.isIndeterminate());
        assertEquals(40, indicator.getProgress());

        indicator.pendingVisibility = View.VISIBLE;
        // hideRequested wins over pendingVisibility, so the view stays GONE; once it is cleared,
        // the stored VISIBLE is applied.
        indicator.hideRequested = true;
        new ProgressUpdater(indicator, 1).apply();
        assertEquals(View.GONE, indicator.getVisibility());
        indicator.hideRequested = false;
        new ProgressUpdater(indicator, 1).apply();
        assertEquals(View.VISIBLE, indicator.getVisibility());
    }
}
