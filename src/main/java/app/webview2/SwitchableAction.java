package app.webview2;

import android.app.Application;
import android.view.View;

import com.norman.webviewup.lib.source.UpgradeFileSource;
import com.norman.webviewup.lib.source.UpgradePackageSource;

import im.miyu.app.MainActivity;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Several small actions selected by kind. first and second hold different types per kind, and a
 * mismatch fails with ClassCastException.
 */
public final class SwitchableAction implements T0.a_2 {
    public final int kind;
    public final Object first;
    public final Object second;

    public SwitchableAction(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object a() {
        Object secondValue = second;
        Object firstValue = first;
        switch (kind) {
            case 0: {
                // true only when both conditions hold
                Boolean first = (Boolean) ((ConditionCheck) firstValue).a();
                boolean firstTrue = first.booleanValue();
                if (firstTrue) {
                    // The second check runs only when the first returned true.
                    Object result = ((T0.a_2) secondValue).a();
                    Boolean secondResult = (Boolean) result;
                    boolean secondTrue = secondResult.booleanValue();
                    if (secondTrue) return true;
                }
                return false;
            }
            case 1: {
                int defaultMode = MainActivity.DEFAULT_MODE;
                // Yields true only when the activity is active, at or past RESUMED, focused, and
                // the error overlay is not visible.
                Object isActive = ((ActivityValidityCheck) firstValue).a();
                boolean result = true;
                boolean activeTrue = ((Boolean) isActive).booleanValue();
                if (activeTrue) {
                    MainActivity activity = (MainActivity) secondValue;
                    boolean lifecycleAtLeastResumed = activity.a.c
                            .compareTo(androidx.lifecycle.m_2.RESUMED) >= 0;
                    if (!lifecycleAtLeastResumed) {
                        result = false;
                    } else {
                        boolean focused = activity.hasWindowFocus();
                        if (!focused) {
                            result = false;
                        } else {
                            View overlay = activity.errorOverlay;
                            // A missing errorOverlay ends in an exception rather than a false
                            // result.
                            if (overlay == null) {
                                U0.e_2.g("errorOverlay");
                                throw null;
                            }
                            boolean overlayVisible = overlay.getVisibility() == View.VISIBLE;
                            if (overlayVisible) result = false;
                        }
                    }
                } else {
                    result = false;
                }
                return result;
            }
            case 2: {
                int defaultMode = MainActivity.DEFAULT_MODE;
                Boolean result = (Boolean) ((SwitchableAction) firstValue).a();
                boolean resultTrue = result.booleanValue();
                MainActivity activity = (MainActivity) secondValue;
                // Retries only on true, but visibility is refreshed either way.
                if (resultTrue) activity.retryLoad();
                activity.refreshWebViewVisibility();
                return L0.f.c;
            }
            case 3: {
                Application application = (Application) firstValue;
                File upgradeFile = (File) secondValue;
                return new UpgradeFileSource(application, upgradeFile);
            }
            case 4: {
                String packageName = ((NativeWebViewKernelCandidate) secondValue).packageName;
                Application application = (Application) firstValue;
                return new UpgradePackageSource(application, packageName);
            }
            // Every kind above 4 lands here, so new kinds must be added before this default.
            default: {
                U0.i_2 matcher = (U0.i_2) firstValue;
                String input = (String) secondValue;
                U0.e_2.e(input, "input");
                Matcher regexMatcher = ((Pattern) matcher.b).matcher(input);
                U0.e_2.d(regexMatcher, "matcher(...)");
                Object firstMatch = P.f.a(regexMatcher, 0, input);
                return firstMatch;
            }
        }
    }
}
