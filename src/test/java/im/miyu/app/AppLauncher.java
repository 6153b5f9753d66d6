package im.miyu.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import app.webview2.AppUrls;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the launcher does, under Robolectric, and prints what the screen shows. Not a
 * test (the normal `mvn test` run skips it); run it with
 * {@code mvn -B -ntp -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dlink=exampleapp://chat/3]}.
 * With -Dlink the activity is started by that link, as a browser or another app would start it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() {
        // Robolectric has created MiyuApplication from the manifest and run its onCreate.
        Application application = RuntimeEnvironment.getApplication();
        String link = System.getProperty("link");
        Intent intent;
        if (link == null || link.trim().isEmpty()) {
            intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.trim()))
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setPackage(application.getPackageName());
        }
        ResolveInfo target = intent == null ? null : application.getPackageManager().resolveActivity(intent, 0);
        if (target == null) {
            throw new AssertionError("No activity of the app takes " + intent);
        }
        System.out.println("Application: " + application.getClass().getName());
        System.out.println("Intent:      " + intent.toUri(0) + " -> " + target.activityInfo.name);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        // Kernel result and WebView start-up arrive through posted work (the start-up gate waits
        // at most 2 s).
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        MainActivity activity = controller.get();

        WebView webView = activity.webViewHolder == null ? null : activity.webViewHolder.host.webView;
        String loaded = webView == null ? null : shadowOf(webView).getLastLoadedUrl();
        System.out.println("Screen:      " + activity.getClass().getSimpleName() + ", " + activity.getLifecycle().getCurrentState()
                + ", WebView " + (webView == null ? "not attached" : webView.getParent() == activity.rootContainer ? "attached" : "detached"));
        System.out.println("WebView URL: " + loaded);
        String page = AppUrls.extractAppFragment(loaded);
        if (page != null) {
            System.out.println("  boot page for " + page);
        }
        if (activity.errorOverlay.getVisibility() == View.VISIBLE) {
            System.out.println("Error overlay: shown");
            printTexts(activity.errorOverlay);
        } else {
            System.out.println("Error overlay: hidden");
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                String shown = text.toString().replace("\n", "\n  ");
                System.out.println(view instanceof Button ? "  [" + shown + "]" : "  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
