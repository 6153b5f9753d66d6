/*
 * Stand-in for the outside library com.norman.webviewup.lib (no package registry serves it).
 * It cannot swap a device's WebView renderer. This source is an installed WebView package: it is
 * good when the package is installed and enabled; otherwise prepare() reports an error.
 */
package com.norman.webviewup.lib.source;

import android.content.Context;
import android.content.pm.PackageInfo;

public class UpgradePackageSource extends UpgradeSource {
    private final String targetPackage;

    public UpgradePackageSource(Context context, String packageName) {
        super(context);
        this.targetPackage = packageName;
    }

    @Override
    protected PackageInfo loadPackageInfo() throws Exception {
        if (targetPackage == null || targetPackage.isEmpty()) {
            throw new IllegalArgumentException("No WebView package name");
        }
        PackageInfo info = context.getPackageManager().getPackageInfo(targetPackage, 0);
        if (info.applicationInfo != null && !info.applicationInfo.enabled) {
            throw new IllegalStateException("WebView package is disabled: " + targetPackage);
        }
        return info;
    }
}
