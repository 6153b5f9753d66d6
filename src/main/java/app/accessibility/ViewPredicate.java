/*
 * Single-method test on a View, the type of each action's filter.
 */
package app.accessibility;

import android.view.View;

public interface ViewPredicate {
    boolean test(View view);
}
