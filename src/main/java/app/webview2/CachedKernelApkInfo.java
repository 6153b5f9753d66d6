/*
 * Value record for a cached APK file with its package name and version name. Equality compares all
 * three fields, and the string form lists them in the same order.
 */
package app.webview2;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class CachedKernelApkInfo {
    public final File apkFile;
    public final String packageName;
    public final String versionName;

    public CachedKernelApkInfo(File file, String packageName, String versionName) {
        // Only versionName is checked, so a null one fails at construction rather than later in
        // hashCode.
        Intrinsics.checkNotNullParameter(versionName, "versionName");
        this.apkFile = file;
        this.packageName = packageName;
        this.versionName = versionName;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CachedKernelApkInfo)) {
            return false;
        }
        CachedKernelApkInfo other = (CachedKernelApkInfo) obj;
        return Intrinsics.areEqual(this.apkFile, other.apkFile) && Intrinsics.areEqual(this.packageName, other.packageName) && Intrinsics.areEqual(this.versionName, other.versionName);
    }

    @Override
    public final int hashCode() {
        // The hash adds the version name hash to combineHash, which is given the package name, the
        // file hash already multiplied by 31, and the multiplier 31. This call needs apkFile to be
        // non-null.
        return this.versionName.hashCode() + ReasonFormatter.combineHash(this.packageName, this.apkFile.hashCode() * 31, 31);
    }

    @Override
    public final String toString() {
        return "NativeWebViewCachedKernelApkInfo(file=" + this.apkFile + ", packageName=" + this.packageName + ", versionName=" + this.versionName + ")";
    }
}
