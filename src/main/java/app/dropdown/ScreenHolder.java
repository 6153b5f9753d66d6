package app.dropdown;

import android.view.View;
import android.widget.AutoCompleteTextView;

/**
 * A dropdown and the root view whose accessibility importance follows touch exploration.
 */
public final class ScreenHolder {
    public final AutoCompleteTextView dropdown;
    public final View root;

    public ScreenHolder(AutoCompleteTextView dropdown, View root) {
        this.dropdown = dropdown;
        this.root = root;
    }
}
