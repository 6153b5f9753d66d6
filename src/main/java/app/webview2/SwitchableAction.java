/*
 * One Function0 class whose kind selects among six small actions over two untyped values. The
 * actions are a short-circuit AND of two boolean suppliers, a check that the activity is valid,
 * resumed, focused and showing no error overlay, and a retry gated by another SwitchableAction.
 * The rest build a file-based or package-based upgrade source, or find the first regex match. Each
 * kind casts its values to fixed types, so mismatched arguments throw ClassCastException.
 */
package app.webview2;

import android.app.Application;
import android.view.View;

import com.norman.webviewup.lib.source.UpgradeFileSource;
import com.norman.webviewup.lib.source.UpgradePackageSource;

import im.miyu.app.MainActivity;

import java.io.File;
import java.util.regex.Matcher;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public final class SwitchableAction implements Function0 {
    public final int kind;
    public final Object first;
    public final Object second;

    public SwitchableAction(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object invoke() {
        Object secondValue = second;
        Object firstValue = first;
        switch (kind) {
            case 0: {
                // true only when both conditions hold
                Boolean first = (Boolean) ((Function0) firstValue).invoke();
                boolean firstTrue = first.booleanValue();
                if (firstTrue) {
                    // The second supplier runs only when the first returns true, so its side
                    // effects are skipped otherwise.
                    Object result = ((Function0) secondValue).invoke();
                    Boolean secondResult = (Boolean) result;
                    boolean secondTrue = secondResult.booleanValue();
                    if (secondTrue) return true;
                }
                return false;
            }
            // Returns true only when the validity check passes, the lifecycle is at least RESUMED,
            // the window has focus and the error overlay is not VISIBLE. An INVISIBLE or GONE
            // overlay counts as hidden.
            case 1: {
                Object isActive = ((ActivityValidityCheck) firstValue).invoke();
                boolean result = true;
                boolean activeTrue = ((Boolean) isActive).booleanValue();
                if (activeTrue) {
                    MainActivity activity = (MainActivity) secondValue;
                    boolean lifecycleAtLeastResumed = activity.getLifecycle().getCurrentState()
                            .compareTo(androidx.lifecycle.Lifecycle.State.RESUMED) >= 0;
                    if (!lifecycleAtLeastResumed) {
                        result = false;
                    } else {
                        boolean focused = activity.hasWindowFocus();
                        if (!focused) {
                            result = false;
                        } else {
                            View overlay = activity.errorOverlay;
                            // An overlay that was never set throws
                            // UninitializedPropertyAccessException instead of counting as hidden.
                            if (overlay == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("errorOverlay");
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
            // firstValue must be a SwitchableAction that returns a Boolean. Visibility is
            // refreshed whether or not retryLoad ran.
            case 2: {
                Boolean result = (Boolean) ((SwitchableAction) firstValue).invoke();
                boolean resultTrue = result.booleanValue();
                MainActivity activity = (MainActivity) secondValue;
                if (resultTrue) activity.retryLoad();
                activity.refreshWebViewVisibility();
                return Unit.INSTANCE;
            }
            case 3: {
                // Kinds 3 and 4 only construct an upgrade source and apply nothing.
                Application application = (Application) firstValue;
                File upgradeFile = (File) secondValue;
                return new UpgradeFileSource(application, upgradeFile);
            }
            case 4: {
                // Only the candidate's package name is used.
                String packageName = ((NativeWebViewKernelCandidate) secondValue).packageName;
                Application application = (Application) firstValue;
                return new UpgradePackageSource(application, packageName);
            }
            default: {
                // Returns the first match starting at index 0, or null when nothing matches.
                Regex regex = (Regex) firstValue;
                String input = (String) secondValue;
                Intrinsics.checkNotNullParameter(input, "input");
                Matcher regexMatcher = regex.toPattern().matcher(input);
                Intrinsics.checkNotNullExpressionValue(regexMatcher, "matcher(...)");
                Object firstMatch = regex.find(input, 0);
                return firstMatch;
            }
        }
    }
}
