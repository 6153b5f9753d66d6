/*
 * Stand-in for the outside library com.norman.webviewup.lib (no package registry serves it).
 * It cannot swap a device's WebView renderer. This source is a WebView APK file on disk: it is
 * good when the file exists, is readable and PackageManager.getPackageArchiveInfo can read its
 * package and version; otherwise prepare() reports an error.
 */
package com.norman.webviewup.lib.source;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileNotFoundException;

public class UpgradeFileSource extends UpgradeSource {
    private final File file;

    public UpgradeFileSource(Context context, File file) {
        super(context);
        this.file = file;
    }

    @Override
    protected PackageInfo loadPackageInfo() throws Exception {
        if (file == null || !file.isFile() || !file.canRead()) {
            throw new FileNotFoundException("WebView APK not readable: " + file);
        }
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
        if (info == null || info.packageName == null) {
            throw new IllegalArgumentException("Not a valid WebView APK: " + file);
        }
        return info;
    }
}
