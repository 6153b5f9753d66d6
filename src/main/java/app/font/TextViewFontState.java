package app.font;

import android.graphics.Typeface;

/**
 * The font state of one TextView while a downloadable font loads: applyPending is true while the
 * view still waits for the font, pendingTypeface is the font once retrieved, and textStyle is the
 * style (Typeface.BOLD, ITALIC...) it is applied with.
 */
public final class TextViewFontState {
    public boolean applyPending;
    public Typeface pendingTypeface;
    public int textStyle;
}
