/*
 * Immutable value for an update manifest entry: a version string, a download URL and whether the
 * update is forced. equals and hashCode cover all three fields, so entries parsed separately
 * compare equal when their contents match.
 */
package app.webview2;

import kotlin.jvm.internal.Intrinsics;

public final class ApkManifestInfo {

	public final String version;

	public final String downloadUrl;

	public final boolean forceUpdate;

	public ApkManifestInfo(String version, String downloadUrl, boolean forceUpdate) {
		// version and downloadUrl must not be null; the Kotlin check throws at construction
		// otherwise.
		Intrinsics.checkNotNullParameter(version, "version");
		Intrinsics.checkNotNullParameter(downloadUrl, "downloadUrl");
		this.version = version;
		this.downloadUrl = downloadUrl;
		this.forceUpdate = forceUpdate;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof ApkManifestInfo)) return false;
		ApkManifestInfo apkManifestInfo = (ApkManifestInfo) obj;
		String otherVersion = apkManifestInfo.version;
		if (!Intrinsics.areEqual(this.version, otherVersion)) return false;
		if (!Intrinsics.areEqual(this.downloadUrl, apkManifestInfo.downloadUrl)) return false;
		return this.forceUpdate == apkManifestInfo.forceUpdate;
	}

	@Override
	public final int hashCode() {
		int hash = this.version.hashCode() * 31;
		return Boolean.hashCode(this.forceUpdate) + ReasonFormatter.combineHash(this.downloadUrl, hash, 31);
	}

	@Override
	public final String toString() {
		// The text is labelled NativeApkManifestInfo rather than with the class name.
		return "NativeApkManifestInfo(version=" + this.version + ", downloadUrl=" + this.downloadUrl + ", forceUpdate=" + this.forceUpdate + ")";
	}
}
