/*
 * Answers a Safe Browsing interstitial by going back to safety, with reporting on.
 */
package app.webview2;

import android.webkit.SafeBrowsingResponse;

public abstract class SafeBrowsingUtils {
    public static void goBackToSafety(SafeBrowsingResponse response) {
        response.backToSafety(true);
    }
}
