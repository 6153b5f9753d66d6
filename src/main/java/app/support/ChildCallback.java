package app.support;

import android.view.View;
import android.view.ViewGroup;

/**
 * The parent whose children StateHolder kind 5 indexes, and the hook it calls when a child leaves
 * the hidden list.
 */
public class ChildCallback {
    public final ViewGroup parent;

    public ChildCallback(ViewGroup parent) {
        this.parent = parent;
    }

    /**
     * Called after the child was removed from the hidden list; does nothing unless overridden.
     */
    public void onLeftHiddenState(View child) {
    }
}
