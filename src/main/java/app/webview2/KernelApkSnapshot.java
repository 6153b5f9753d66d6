/*
 * Immutable record of a kernel APK file on disk: the package and version it holds, plus its file
 * name, size and last-modified time. Two snapshots are equal only when every field matches,
 * including size and timestamp. The constructor rejects null strings up front, so hashCode can
 * dereference them later without a check.
 */
package app.webview2;

import kotlin.jvm.internal.Intrinsics;

public final class KernelApkSnapshot {
    public final String packageName;
    public final String version;
    public final String fileName;
    public final long fileSize;
    public final long lastModified;

    public KernelApkSnapshot(String packageName, String version, String fileName, long fileSize, long lastModified) {
        // Each check throws and names the parameter, so all three strings stay non-null for the
        // object's lifetime.
        Intrinsics.checkNotNullParameter(packageName, "packageName");
        Intrinsics.checkNotNullParameter(version, "version");
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        this.packageName = packageName;
        this.version = version;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.lastModified = lastModified;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof KernelApkSnapshot)) return false;
        KernelApkSnapshot o = (KernelApkSnapshot) other;
        if (!Intrinsics.areEqual(this.packageName, o.packageName)) return false;
        if (!Intrinsics.areEqual(this.version, o.version)) return false;
        if (!Intrinsics.areEqual(this.fileName, o.fileName)) return false;
        // Size and timestamp are compared as primitives, so a file rewritten under the same name
        // with a new modification time gives an unequal snapshot.
        if (this.fileSize != o.fileSize) return false;
        return this.lastModified == o.lastModified;
    }

    @Override
    public int hashCode() {
        int result = this.packageName.hashCode() * 31;
        // Fields are mixed in declaration order. Reordering these steps changes every hash value
        // but leaves equality unchanged.
        result = ReasonFormatter.combineHash(this.version, result, 31);
        result = ReasonFormatter.combineHash(this.fileName, result, 31);
        // Long.hashCode folds the value as (int)(v ^ (v >>> 32)), so a size of 4096 contributes
        // exactly 4096.
        result = (result + Long.hashCode(this.fileSize)) * 31;
        return result + Long.hashCode(this.lastModified);
    }

    @Override
    public String toString() {
        String packageName = this.packageName;
        String version = this.version;
        String fileName = this.fileName;
        long fileSize = this.fileSize;
        long lastModified = this.lastModified;
        return "NativeWebViewKernelApkSnapshot(packageName=" + packageName
                + ", version=" + version
                + ", fileName=" + fileName
                + ", fileSize=" + fileSize
                + ", lastModified=" + lastModified + ")";
    }
}
