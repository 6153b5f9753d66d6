/*
 * Immutable pairing of a kernel manifest target, its source URL and the parsed manifest, compared
 * and hashed field by field.
 */
package app.webview2;

import kotlin.jvm.internal.Intrinsics;

public final class ResolvedManifestCandidate {
    public final KernelManifestTarget target;
    public final String sourceUrl;
    public final KernelManifest manifest;

    public ResolvedManifestCandidate(KernelManifestTarget target, String sourceUrl, KernelManifest manifest) {
        // Only sourceUrl is null-checked, yet hashCode dereferences target and manifest too, so
        // both must be non-null before hashing.
        Intrinsics.checkNotNullParameter(sourceUrl, "sourceUrl");
        this.target = target;
        this.sourceUrl = sourceUrl;
        this.manifest = manifest;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ResolvedManifestCandidate)) {
            return false;
        }
        ResolvedManifestCandidate resolvedManifestCandidate = (ResolvedManifestCandidate) obj;
        return Intrinsics.areEqual(this.target, resolvedManifestCandidate.target) && Intrinsics.areEqual(this.sourceUrl, resolvedManifestCandidate.sourceUrl) && Intrinsics.areEqual(this.manifest, resolvedManifestCandidate.manifest);
    }

    @Override
    public final int hashCode() {
        // Combines the target, sourceUrl and manifest hashes through ReasonFormatter.combineHash
        // with multiplier 31.
        return this.manifest.hashCode() + ReasonFormatter.combineHash(this.sourceUrl, this.target.hashCode() * 31, 31);
    }

    @Override
    public final String toString() {
        return "NativeWebViewResolvedManifestCandidate(target=" + this.target + ", sourceUrl=" + this.sourceUrl + ", manifest=" + this.manifest + ")";
    }
}
