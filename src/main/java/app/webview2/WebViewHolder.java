package app.webview2;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import im.miyu.app.MainActivity;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * kind 0 holds a MainActivity and starts shared. kind 1 holds a Function1 and is not
 * shared.
 */
public final class WebViewHolder {

    public final boolean shared;
    /**
     * Copy-on-write lets listeners change during iteration.
     */
    public final CopyOnWriteArrayList listeners;
    public Function0 callback;
    public int kind;
    public Object payload;

    public WebViewHolder(boolean isShared) {
        this.shared = isShared;
        this.listeners = new CopyOnWriteArrayList();
    }

    public WebViewHolder(Function1 dispatcher) {
        this(false);
        this.kind = 1;
        this.payload = dispatcher;
    }

    public WebViewHolder(MainActivity mainActivity) {
        this(true); // WebView holder starts shared = true
        this.kind = 0;
        this.payload = mainActivity;
    }

}
