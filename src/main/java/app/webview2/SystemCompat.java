/*
 * Wraps two platform calls: the SDK extension version for Android 11 (R), and up to three recent
 * process exit reasons for a package, across all its processes.
 */
package app.webview2;

import android.app.ActivityManager;
import android.os.Build;
import android.os.ext.SdkExtensions;

import java.util.List;

/**
 * 系统接口封装：SDK 扩展版本与历史进程退出原因。
 */
public abstract class SystemCompat {

    public static int getSdkExtensionVersion() {
        return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
    }

    public static List getHistoricalExitReasons(ActivityManager activityManager, String packageName) {
        return activityManager.getHistoricalProcessExitReasons(packageName, 0, 3);
    }
}
