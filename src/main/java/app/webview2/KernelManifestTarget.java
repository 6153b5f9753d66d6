/*
 * Holds an id, a label and a manifest path as an immutable value whose equality compares all three
 * strings, so equal instances also hash alike and can serve as map keys or set members.
 */
package app.webview2;

import kotlin.jvm.internal.Intrinsics;

public final class KernelManifestTarget {
  public final String id;
  public final String label;
  public final String manifestPath;

  public KernelManifestTarget(String id, String label, String manifestPath) {
    this.id = id;
    this.label = label;
    this.manifestPath = manifestPath;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof KernelManifestTarget)) return false;
    KernelManifestTarget kernelManifestTarget = (KernelManifestTarget)other;
    if (!Intrinsics.areEqual(this.id, kernelManifestTarget.id)) return false;
    if (!Intrinsics.areEqual(this.label, kernelManifestTarget.label)) return false;
    if (!Intrinsics.areEqual(this.manifestPath, kernelManifestTarget.manifestPath)) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    int idHash = this.id.hashCode();
    int labelHash = this.label.hashCode();
    // Folds the hashes as (id*31 + label)*31 + manifestPath; each field is dereferenced here, so
    // all three must be non-null even though equals accepts nulls.
    return this.manifestPath.hashCode() + (labelHash + idHash * 31) * 31;
  }

  public final String toString() {
    String id = this.id;
    String label = this.label;
    String manifestPath = this.manifestPath;
    // The printed name is NativeWebViewKernelManifestTarget, not the class name.
    StringBuilder stringBuilder = new StringBuilder("NativeWebViewKernelManifestTarget(id=");
    stringBuilder.append(id);
    stringBuilder.append(", label=");
    stringBuilder.append(label);
    stringBuilder.append(", manifestPath=");
    stringBuilder.append(manifestPath);
    stringBuilder.append(")");
    return stringBuilder.toString();
  }
}
