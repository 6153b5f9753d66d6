/*
 * Describes a kernel offer: id, enabled flag, package, required version, download URL, SHA-256
 * digest, ABI and optional SDK bounds. Equality and hashing cover all nine fields in declaration
 * order, so manifests that differ only in digest or SDK bounds are distinct. KernelUpgradeCallback
 * falls back to this version when neither the upgrade library nor the chosen source reports one.
 */
package app.webview2;

import kotlin.jvm.internal.Intrinsics;

public final class KernelManifest {
    public final String manifestId;
    public final boolean enabled;
    public final String packageName;
    public final String version;
    public final String downloadUrl;
    public final String sha256;
    public final String abi;
    /**
     * Boxed, so either bound may be null. equals compares them by value through areEqual, not by
     * reference, which matters for Integer values outside the small-value cache.
     */
    public final Integer minSdk;
    public final Integer maxSdk;

    public KernelManifest(String manifestId, boolean enabled, String packageName, String version,
                          String downloadUrl, String sha256, String abi, Integer minSdk, Integer maxSdk) {
        // version is the only field checked here. equals and hashCode also dereference
        // packageName, so it must be non-null before a manifest is compared or hashed.
        Intrinsics.checkNotNullParameter(version, "version");
        this.manifestId = manifestId;
        this.enabled = enabled;
        this.packageName = packageName;
        this.version = version;
        this.downloadUrl = downloadUrl;
        this.sha256 = sha256;
        this.abi = abi;
        this.minSdk = minSdk;
        this.maxSdk = maxSdk;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof KernelManifest)) return false;
        KernelManifest o = (KernelManifest) other;
        if (!Intrinsics.areEqual(this.manifestId, o.manifestId)) return false;
        if (this.enabled != o.enabled) return false;
        if (!this.packageName.equals(o.packageName)) return false;
        if (!Intrinsics.areEqual(this.version, o.version)) return false;
        if (!Intrinsics.areEqual(this.downloadUrl, o.downloadUrl)) return false;
        if (!Intrinsics.areEqual(this.sha256, o.sha256)) return false;
        if (!Intrinsics.areEqual(this.abi, o.abi)) return false;
        if (!Intrinsics.areEqual(this.minSdk, o.minSdk)) return false;
        return Intrinsics.areEqual(this.maxSdk, o.maxSdk);
    }

    @Override
    public int hashCode() {
        String mid = this.manifestId;
        // Hashing mirrors the field order in equals. A null manifestId starts at 0, then each
        // later field is added after multiplying by 31, and null fields add 0.
        int result = mid == null ? 0 : mid.hashCode();
        result *= 31;
        result = (result + Boolean.hashCode(this.enabled)) * 31;
        result += this.packageName.hashCode();
        result = result * 31;
        result += this.version.hashCode();
        result = result * 31;
        String url = this.downloadUrl;
        int urlHash = url == null ? 0 : url.hashCode();
        result = result + urlHash;
        result = (result * 31) + (this.sha256 == null ? 0 : this.sha256.hashCode());
        result = (result * 31) + (this.abi == null ? 0 : this.abi.hashCode());
        result = (result * 31) + (this.minSdk == null ? 0 : this.minSdk.hashCode());
        Integer max = this.maxSdk;
        int maxHash = max == null ? 0 : max.hashCode();
        return (result * 31) + maxHash;
    }

    @Override
    public String toString() {
        String manifestId = this.manifestId;
        boolean enabled = this.enabled;
        String packageName = this.packageName;
        String version = this.version;
        String downloadUrl = this.downloadUrl;
        String sha256 = this.sha256;
        String abi = this.abi;
        Integer minSdk = this.minSdk;
        Integer maxSdk = this.maxSdk;
        return "NativeWebViewKernelManifest(manifestId=" + manifestId
                + ", enabled=" + enabled
                + ", packageName=" + packageName
                + ", version=" + version
                + ", downloadUrl=" + downloadUrl
                + ", sha256=" + sha256
                + ", abi=" + abi
                + ", minSdk=" + minSdk
                + ", maxSdk=" + maxSdk + ")";
    }
}
