/*
 * Follows window-insets animations on the activity's root container and forwards the changing
 * insets to the WebView. onProgress turns each frame's insets into an InsetsSnapshot. When a
 * commit is due, it writes the activity's shared lastInsets, lastInsetsReason and
 * lastInsetsCommitMs before calling pushInsetsToWebView.
 */
package app.webview2;

import android.os.SystemClock;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import im.miyu.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * 根 FrameLayout 的 insets 动画回调。
 * 准备阶段同步应用一次当前 insets，动画进行中按节流推送 insets 更新。
 */
public final class RootInsetsListener extends WindowInsetsAnimationCompat.Callback {
    public final MainActivity activity;

    public RootInsetsListener(MainActivity activity) {
        // Dispatch mode 1 is DISPATCH_MODE_CONTINUE_ON_SUBTREE, so child views also receive these
        // animation callbacks.
        super(1);
        this.activity = activity;
    }

    /**
     * This runs in the prepare phase, before any animation progress. It applies the current insets
     * synchronously so the first frame already has them. Nothing is applied when ViewCompat.getRootWindowInsets returns
     * null.
     */
    @Override
    public void onPrepare(WindowInsetsAnimationCompat animation) {
        // 动画准备阶段：同步应用一次初始 insets
        FrameLayout rootContainer = activity.rootContainer;
        if (rootContainer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rootContainer");
            throw null;
        }
        WindowInsetsCompat insetsCompat = ViewCompat.getRootWindowInsets(rootContainer);
        if (insetsCompat != null) {
            FrameLayout rc = activity.rootContainer;
            if (rc == null) {
                Intrinsics.throwUninitializedPropertyAccessException("rootContainer");
                throw null;
            }
            activity.applyWindowInsets(insetsCompat, rc);
        }
    }

    @Override
    public WindowInsetsCompat onProgress(WindowInsetsCompat insets, List runningAnimations) {
        FrameLayout rootContainer = activity.rootContainer;
        if (rootContainer == null) {
            Intrinsics.throwUninitializedPropertyAccessException("rootContainer");
            throw null;
        }
        InsetsSnapshot newInsets = MainActivity.computeInsets(insets, rootContainer);
        InsetsSnapshot oldInsets = activity.lastInsets;
        // Only whether ime is above zero counts, not its height, and a null lastInsets counts as a
        // change. For example, ime 0 before and 300 now means the keyboard is appearing, so the
        // frame commits at once.
        boolean keyboardStateUnchanged =
                oldInsets != null && ((oldInsets.ime > 0) == (newInsets.ime > 0));
        long now = SystemClock.uptimeMillis();
        // 键盘显隐状态变化时立即提交，否则按间隔节流
        boolean immediate = !keyboardStateUnchanged
                || now - activity.lastInsetsCommitMs >= activity.insetsCommitIntervalMs;
        // A due commit is skipped only when the snapshot is equal and the last reason was already
        // intermediate. Any other lastInsetsReason forces one push even with equal insets.
        if (immediate &&
                (!newInsets.equals(activity.lastInsets)
                || !Intrinsics.areEqual(activity.lastInsetsReason, "intermediate"))) {
            activity.lastInsets = newInsets;
            activity.lastInsetsReason = "intermediate";
            activity.lastInsetsCommitMs = now;
            activity.pushInsetsToWebView();
        }
        // CONSUMED is what gets dispatched on to the subtree, so child views see no insets from
        // this progress step.
        return WindowInsetsCompat.CONSUMED;
    }
}
