/*
 * Exposes a zero default flag; its static initializer also parses two URI strings and creates a
 * WeakHashMap when the class first loads.
 */
package app.core;

import android.net.Uri;

import java.util.WeakHashMap;

abstract public class WebViewDefaults {
    public static final int DEFAULT_FLAGS;

    static {
        DEFAULT_FLAGS = 0;
        Uri.parse("*");
        Uri.parse("");
        new WeakHashMap<>();
    }
}
