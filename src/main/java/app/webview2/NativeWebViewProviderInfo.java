/*
 * Immutable description of a web view provider, holding its package, display name, version
 * details, an availability flag and two trailing boolean flags. Every field takes part in equals,
 * hashCode and toString, and all three treat null strings and Integers as ordinary values.
 */
package app.webview2;

import kotlin.jvm.internal.Intrinsics;

public final class NativeWebViewProviderInfo {
    public final boolean available;
    public final boolean isHuaweiFamily;
    public final boolean isHuaweiProvider;
    /**
     * majorVersion and recommendedMajorVersion may be null and are kept boxed, so they are never
     * unboxed here.
     */
    public final Integer majorVersion;
    public final String packageName;
    public final Integer recommendedMajorVersion;
    public final String versionName;
    public final String versionScheme;
    public final String displayName;

    /**
     * Argument order differs from field order: displayName comes second here but last among the
     * fields.
     */
    public NativeWebViewProviderInfo(String packageName, String displayName, String versionName, Integer majorVersion, boolean available, String versionScheme, Integer recommendedMajorVersion, boolean isHuaweiFamily, boolean isHuaweiProvider) {
        this.packageName = packageName;
        this.displayName = displayName;
        this.versionName = versionName;
        this.majorVersion = majorVersion;
        this.available = available;
        this.versionScheme = versionScheme;
        this.recommendedMajorVersion = recommendedMajorVersion;
        this.isHuaweiFamily = isHuaweiFamily;
        this.isHuaweiProvider = isHuaweiProvider;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativeWebViewProviderInfo)) {
            return false;
        }
        NativeWebViewProviderInfo other = (NativeWebViewProviderInfo) obj;
        // Fields are compared in constructor order and the first difference returns false;
        // areEqual counts two nulls as equal.
        if (!Intrinsics.areEqual(this.packageName, other.packageName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.displayName, other.displayName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.versionName, other.versionName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.majorVersion, other.majorVersion)) {
            return false;
        }
        if (this.available != other.available) {
            return false;
        }
        if (!Intrinsics.areEqual(this.versionScheme, other.versionScheme)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.recommendedMajorVersion, other.recommendedMajorVersion)) {
            return false;
        }
        if (this.isHuaweiFamily != other.isHuaweiFamily) {
            return false;
        }
        // The last boolean comparison is returned directly once every earlier field has matched.
        return this.isHuaweiProvider == other.isHuaweiProvider;
    }

    @Override
    public final int hashCode() {
        String packageName = this.packageName;
        // Each step adds the next field's hash to the running total and multiplies by 31. A null
        // string or Integer adds 0, so with a null displayName, hash2 is simply hash1 * 31.
        int hash1 = (packageName == null ? 0 : packageName.hashCode()) * 31;
        String displayName = this.displayName;
        int hash2 = (hash1 + (displayName == null ? 0 : displayName.hashCode())) * 31;
        String versionName = this.versionName;
        int hash3 = (hash2 + (versionName == null ? 0 : versionName.hashCode())) * 31;
        Integer majorVersion = this.majorVersion;
        int hash4 = (hash3 + (majorVersion == null ? 0 : majorVersion.hashCode())) * 31;
        // Booleans add Boolean.hashCode, which is 1231 for true and 1237 for false, never 0.
        int hash5 = (Boolean.hashCode(this.available) + hash4) * 31;
        String versionScheme = this.versionScheme;
        int hash6 = (hash5 + (versionScheme == null ? 0 : versionScheme.hashCode())) * 31;
        Integer recommendedMajorVersion = this.recommendedMajorVersion;
        int hash7 = (hash6 + (recommendedMajorVersion != null ? recommendedMajorVersion.hashCode() : 0)) * 31;
        int hash8 = (Boolean.hashCode(this.isHuaweiFamily) + hash7) * 31;
        // The last field is added without a final multiply by 31.
        return Boolean.hashCode(this.isHuaweiProvider) + hash8;
    }

    @Override
    public final String toString() {
        String packageName = this.packageName;
        String displayName = this.displayName;
        String versionName = this.versionName;
        Integer majorVersion = this.majorVersion;
        boolean available = this.available;
        String versionScheme = this.versionScheme;
        Integer recommendedMajorVersion = this.recommendedMajorVersion;
        boolean isHuaweiFamily = this.isHuaweiFamily;
        boolean isHuaweiProvider = this.isHuaweiProvider;
        // Null fields print as the text null, e.g. "majorVersion=null", since StringBuilder.append
        // writes null that way.
        StringBuilder sb = new StringBuilder("NativeWebViewProviderInfo(packageName=");
        sb.append(packageName);
        sb.append(", displayName=");
        sb.append(displayName);
        sb.append(", versionName=");
        sb.append(versionName);
        sb.append(", majorVersion=");
        sb.append(majorVersion);
        sb.append(", available=");
        sb.append(available);
        sb.append(", versionScheme=");
        sb.append(versionScheme);
        sb.append(", recommendedMajorVersion=");
        sb.append(recommendedMajorVersion);
        sb.append(", isHuaweiFamily=");
        sb.append(isHuaweiFamily);
        sb.append(", isHuaweiProvider=");
        sb.append(isHuaweiProvider);
        sb.append(")");
        return sb.toString();
    }
}
