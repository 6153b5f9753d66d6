package app.webview2;

import im.miyu.app.MainActivity;

public final class BackNavigationCallback implements T0.l_2 {
    public final MainActivity activity;
    public final WebController tab;
    
    public BackNavigationCallback(MainActivity activity, WebController tab) {
        this.activity = activity;
        this.tab = tab;
    }
    
    @Override
    public Object b(Object value) {
        boolean shouldClose = ((Boolean)value).booleanValue();
        MainActivity activity = this.activity;
        WebController tab = this.tab;
        
        // Results that arrive after the tab stopped being current are ignored.
        if (activity.currentTab != tab) {
            return L0.f.c;
        }
        
        if (shouldClose) {
            // handleLeavingWebPage runs before the page is closed or changed.
            activity.handleLeavingWebPage(tab);
            tab.postToView(new ActivityStateAction(activity, tab, 1));
            return L0.f.c;
        }
        
        // With no close requested, history is tried first. Only an empty back stack finishes the
        // activity.
        if (tab.holder.webView.canGoBack()) {
            activity.handleLeavingWebPage(tab);
            tab.holder.webView.goBack();
            tab.postToView(new ActivityStateAction(activity, tab, 2));
            return L0.f.c;
        }
        
        activity.finish();
        return L0.f.c;
    }
}
