/*
 * Outcome of resolving the WebView kernel: whether one was resolved, whether it was applied, a
 * required reason, and optional detail, package, version and upgrade source type and label. The
 * second constructor takes a bit mask that replaces chosen optional arguments with null before
 * calling the first. equals, hashCode and toString cover all eight fields. KernelUpgradeCallback
 * builds these with the channel as reason on success, or a fixed failure reason plus diagnostics
 * as detail.
 */
package app.webview2;

import kotlin.jvm.internal.Intrinsics;

public final class KernelInitResult {
    public final boolean resolved;
    public final boolean applied;
    public final String reason;
    public final String detail;
    public final String packageName;
    public final String versionName;
    public final String upgradeSourceType;
    public final String upgradeSourceLabel;

    public KernelInitResult(boolean resolved, boolean applied, String reason, String detail,
                            String packageName, String versionName,
                            String upgradeSourceType, String upgradeSourceLabel) {
        // Only reason is checked. The other strings may be null, and equals and hashCode handle
        // them null-safely.
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.resolved = resolved;
        this.applied = applied;
        this.reason = reason;
        this.detail = detail;
        this.packageName = packageName;
        this.versionName = versionName;
        this.upgradeSourceType = upgradeSourceType;
        this.upgradeSourceLabel = upgradeSourceLabel;
    }

    /**
     * Mask bits 0x08, 0x10, 0x20, 0x40 and 0x80 map in order to detail, packageName, versionName,
     * upgradeSourceType and upgradeSourceLabel. A set bit discards the passed value and stores
     * null, and no bit affects resolved, applied or reason. Example: mask 0x18 nulls detail and
     * packageName and keeps the rest.
     */
    public KernelInitResult(boolean resolved, boolean applied, String reason, String detail, String packageName,
                            String versionName, String upgradeSourceType, String upgradeSourceLabel, int mask) {
        this(resolved, applied, reason,
             (mask & 0x08) != 0 ? null : detail,
             (mask & 0x10) != 0 ? null : packageName,
             (mask & 0x20) != 0 ? null : versionName,
             (mask & 0x40) != 0 ? null : upgradeSourceType,
             (mask & 0x80) != 0 ? null : upgradeSourceLabel);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof KernelInitResult)) return false;
        KernelInitResult o = (KernelInitResult) other;
        if (this.resolved != o.resolved) return false;
        if (this.applied != o.applied) return false;
        if (!Intrinsics.areEqual(this.reason, o.reason)) return false;
        if (!Intrinsics.areEqual(this.detail, o.detail)) return false;
        if (!Intrinsics.areEqual(this.packageName, o.packageName)) return false;
        if (!Intrinsics.areEqual(this.versionName, o.versionName)) return false;
        if (!Intrinsics.areEqual(this.upgradeSourceType, o.upgradeSourceType)) return false;
        return Intrinsics.areEqual(this.upgradeSourceLabel, o.upgradeSourceLabel);
    }

    @Override
    public int hashCode() {
        // Boolean.hashCode is 1231 for true and 1237 for false, so a resolved result starts at
        // 1231*31 = 38161.
        int result = Boolean.hashCode(this.resolved) * 31;
        result = (result + Boolean.hashCode(this.applied)) * 31;
        result = ReasonFormatter.combineHash(this.reason, result, 31);
        // Null optional fields hash to 0, which keeps hashCode consistent with the null-aware
        // equals.
        result = (result + (this.detail == null ? 0 : this.detail.hashCode())) * 31;
        result = (result + (this.packageName == null ? 0 : this.packageName.hashCode())) * 31;
        result = (result + (this.versionName == null ? 0 : this.versionName.hashCode())) * 31;
        result = (result + (this.upgradeSourceType == null ? 0 : this.upgradeSourceType.hashCode())) * 31;
        return result + (this.upgradeSourceLabel == null ? 0 : this.upgradeSourceLabel.hashCode());
    }

    @Override
    public String toString() {
        boolean resolved = this.resolved;
        boolean applied = this.applied;
        String reason = this.reason;
        String detail = this.detail;
        String packageName = this.packageName;
        String versionName = this.versionName;
        String upgradeSourceType = this.upgradeSourceType;
        String upgradeSourceLabel = this.upgradeSourceLabel;
        return "NativeWebViewKernelInitResult(resolved=" + resolved
                + ", applied=" + applied
                + ", reason=" + reason
                + ", detail=" + detail
                + ", packageName=" + packageName
                + ", versionName=" + versionName
                + ", upgradeSourceType=" + upgradeSourceType
                + ", upgradeSourceLabel=" + upgradeSourceLabel + ")";
    }
}
