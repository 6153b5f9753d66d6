/*
 * Pairs a type and a label, an optional package name and version name, and a createSource factory
 * as one immutable value. The factory is only stored here; nothing in this class invokes it, so
 * building a selection has no effect beyond keeping the references.
 */
package app.webview2;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class KernelUpgradeSourceSelection {
  public final String type;
  public final String label;
  public final String packageName;
  public final String versionName;
  public final Function0 createSource;

  public KernelUpgradeSourceSelection(String type, String label, String packageName, String versionName, Function0 createSource) {
    this.type = type;
    this.label = label;
    this.packageName = packageName;
    this.versionName = versionName;
    this.createSource = createSource;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof KernelUpgradeSourceSelection)) return false;
    KernelUpgradeSourceSelection kernelUpgradeSourceSelection = (KernelUpgradeSourceSelection)other;
    if (!Intrinsics.areEqual(this.type, kernelUpgradeSourceSelection.type)) return false;
    if (!Intrinsics.areEqual(this.label, kernelUpgradeSourceSelection.label)) return false;
    if (!Intrinsics.areEqual(this.packageName, kernelUpgradeSourceSelection.packageName)) return false;
    if (!Intrinsics.areEqual(this.versionName, kernelUpgradeSourceSelection.versionName)) return false;
    // createSource takes part in equality, so two selections with identical strings differ unless
    // their factories are equal; a factory that keeps Object.equals matches only itself.
    if (!Intrinsics.areEqual(this.createSource, kernelUpgradeSourceSelection.createSource)) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    int typeHash = this.type.hashCode();
    int labelHash = this.label.hashCode();
    String packageName = this.packageName;
    // Null package or version names hash as 0; type, label and createSource are dereferenced and
    // must be non-null.
    int packageHash = 0;
    if (packageName != null) {
      packageHash = packageName.hashCode();
    }
    String versionName = this.versionName;
    int versionHash = 0;
    if (versionName != null) {
      versionHash = versionName.hashCode();
    }
    // Equivalent to (((type*31 + label)*31 + package)*31 + version)*31 + createSource.
    return createSource.hashCode() + ((((labelHash + typeHash * 31) * 31 + packageHash) * 31 + versionHash) * 31);
  }

  public final String toString() {
    String type = this.type;
    String label = this.label;
    String packageName = this.packageName;
    String versionName = this.versionName;
    Function0 createSource = this.createSource;
    StringBuilder stringBuilder = new StringBuilder("NativeWebViewKernelUpgradeSourceSelection(type=");
    stringBuilder.append(type);
    stringBuilder.append(", label=");
    stringBuilder.append(label);
    stringBuilder.append(", packageName=");
    stringBuilder.append(packageName);
    stringBuilder.append(", versionName=");
    stringBuilder.append(versionName);
    stringBuilder.append(", createSource=");
    // The factory appears through its own toString, after the
    // NativeWebViewKernelUpgradeSourceSelection prefix.
    stringBuilder.append(createSource);
    stringBuilder.append(")");
    return stringBuilder.toString();
  }
}
