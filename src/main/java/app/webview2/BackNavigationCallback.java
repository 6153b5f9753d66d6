/*
 * Handles the Boolean result of a back request for one tab, which says whether to close the
 * current page. Calls for a tab that is no longer the activity's current holder are ignored.
 * Otherwise the code closes the page, steps WebView history back, or finishes the activity when no
 * history is left.
 */
package app.webview2;

import im.miyu.app.MainActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class BackNavigationCallback implements Function1 {
    public final MainActivity activity;
    public final NativeWebViewHolder tab;
    
    public BackNavigationCallback(MainActivity activity, NativeWebViewHolder tab) {
        this.activity = activity;
        this.tab = tab;
    }
    
    @Override
    public Object invoke(Object value) {
        boolean shouldClose = ((Boolean)value).booleanValue();
        MainActivity activity = this.activity;
        NativeWebViewHolder tab = this.tab;
        
        // This is a reference check, so a callback from a replaced tab does nothing.
        if (activity.webViewHolder != tab) {
            return Unit.INSTANCE;
        }
        
        if (shouldClose) {
            activity.handleLeavingWebPage(tab);
            tab.postToView(new ResumeWebPageAction(activity, tab, 1));
            return Unit.INSTANCE;
        }
        
        if (tab.host.webView.canGoBack()) {
            activity.handleLeavingWebPage(tab);
            tab.host.webView.goBack();
            tab.postToView(new ResumeWebPageAction(activity, tab, 2));
            return Unit.INSTANCE;
        }
        
        activity.finish();
        return Unit.INSTANCE;
    }
}
