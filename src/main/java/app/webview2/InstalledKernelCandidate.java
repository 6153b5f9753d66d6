/*
 * Value object for an installed package offered as a kernel candidate: package name, optional
 * version name and label, with equality over all three fields.
 */
package app.webview2;

import kotlin.jvm.internal.Intrinsics;

public final class InstalledKernelCandidate {
    public final String packageName;
    public final String versionName;
    public final String label;

    public InstalledKernelCandidate(String packageName, String versionName, String label) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.label = label;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // Equality checks instanceof, then compares each field null-safely, using the same fields
        // that hashCode mixes.
        if (!(other instanceof InstalledKernelCandidate)) return false;
        InstalledKernelCandidate o = (InstalledKernelCandidate) other;
        if (!Intrinsics.areEqual(this.packageName, o.packageName)) return false;
        if (!Intrinsics.areEqual(this.versionName, o.versionName)) return false;
        return Intrinsics.areEqual(this.label, o.label);
    }

    @Override
    public int hashCode() {
        // Computes (packageName*31 + versionHash)*31 + label. A null versionName adds 0, but
        // packageName and label are dereferenced, so both must be non-null before hashing.
        int result = this.packageName.hashCode() * 31;
        String versionName = this.versionName;
        int versionHash = versionName == null ? 0 : versionName.hashCode();
        return (result + versionHash) * 31 + this.label.hashCode();
    }

    @Override
    public String toString() {
        String packageName = this.packageName;
        String versionName = this.versionName;
        String label = this.label;
        // Log output shows this fixed prefix, so searches should match that text rather than the
        // class name.
        return "NativeWebViewInstalledKernelCandidateInfo(packageName=" + packageName
                + ", versionName=" + versionName + ", label=" + label + ")";
    }
}
