/*
 * An immutable value describing an installed WebView kernel by package name, version name, label
 * and priority, with equality over all four fields.
 */
package app.webview2;

import kotlin.jvm.internal.Intrinsics;

public final class NativeWebViewKernelCandidate {
    public final String packageName;
    public final String versionName;
    public final String label;
    public final int priority;

    public NativeWebViewKernelCandidate(String packageName, String versionName, String label, int priority) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.label = label;
        this.priority = priority;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativeWebViewKernelCandidate)) {
            return false;
        }
        NativeWebViewKernelCandidate that = (NativeWebViewKernelCandidate) other;
        if (!Intrinsics.areEqual(this.packageName, that.packageName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.versionName, that.versionName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.label, that.label)) {
            return false;
        }
        return this.priority == that.priority;
    }

    /**
     * Folds the fields in the same order as equals. A null versionName contributes 0, label is
     * combined through ReasonFormatter.combineHash, and priority's hash is added last.
     */
    public final int hashCode() {
        int result = this.packageName.hashCode();
        result = result * 31 + (this.versionName == null ? 0 : this.versionName.hashCode());
        result = ReasonFormatter.combineHash(this.label, result * 31, 31);
        return Integer.hashCode(this.priority) + result;
    }

    public final String toString() {
        return "NativeWebViewInstalledKernelCandidate(packageName=" + this.packageName + ", versionName=" + this.versionName + ", label=" + this.label + ", priority=" + this.priority + ")";
    }
}
