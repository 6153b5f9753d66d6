/*
 * Value type for a prepared kernel's package and version name; equality and hashing use only those
 * two strings, and the text form always shows ready=true.
 */
package app.webview2;

public final class NativeWebViewPreparedKernelInfo {
    public final String packageName;
    public final String versionName;

    public NativeWebViewPreparedKernelInfo(String packageName, String versionName) {
        this.packageName = packageName;
        this.versionName = versionName;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof NativeWebViewPreparedKernelInfo) {
            NativeWebViewPreparedKernelInfo other = (NativeWebViewPreparedKernelInfo) obj;
            // Both names must be non-null here, because a null packageName throws instead of
            // comparing.
            if (this.packageName.equals(other.packageName) && this.versionName.equals(other.versionName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hash = this.packageName.hashCode() * 31;
        // The constant Boolean.hashCode(true) is added last, so the result varies only with the
        // two strings.
        int combined = ReasonFormatter.combineHash(this.versionName, hash, 31);
        return Boolean.hashCode(true) + combined;
    }

    @Override
    public final String toString() {
        return "NativeWebViewPreparedKernelInfo(packageName=" + this.packageName + ", versionName=" + this.versionName + ", ready=true)";
    }
}
