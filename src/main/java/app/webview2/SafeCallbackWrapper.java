package app.webview2;

import android.util.Log;

import im.miyu.app.MainActivity;

public final class SafeCallbackWrapper implements T0.a_2 {
    public final int kind;
    public final T0.a_2 delegate;

    public SafeCallbackWrapper(T0.a_2 delegate, int kind) {
        this.kind = kind;
        this.delegate = delegate;
    }

    @Override
    public Object a() {
        T0.a_2 callback = this.delegate;
        switch (kind) {
            case 0: {
                int defaultMode = MainActivity.DEFAULT_MODE;
                // Kind 0 tolerates a null delegate and lets its exceptions propagate.
                if (callback != null) {
                    callback.a();
                }
                break;
            }
            default: {
                // Other kinds catch and log. A null delegate throws NullPointerException here,
                // which is caught and logged too.
                try {
                    callback.a();
                } catch (Exception e) {
                    Log.e("NativeWebViewStartup", "WebView startup callback failed", e);
                }
                break;
            }
        }
        return L0.f.c;
    }
}
