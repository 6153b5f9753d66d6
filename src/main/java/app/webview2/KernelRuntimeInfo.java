/*
 * Records a source label with an optional package name and version name as an immutable value,
 * compared and hashed over all three fields.
 */
package app.webview2;

import kotlin.jvm.internal.Intrinsics;

public final class KernelRuntimeInfo {
  public final String sourceLabel;
  public final String packageName;
  public final String versionName;

  public KernelRuntimeInfo(String sourceLabel, String packageName, String versionName) {
    this.sourceLabel = sourceLabel;
    this.packageName = packageName;
    this.versionName = versionName;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof KernelRuntimeInfo)) return false;
    KernelRuntimeInfo kernelRuntimeInfo = (KernelRuntimeInfo)other;
    // Intrinsics.areEqual treats two nulls as equal, so records without package or version names
    // still match on the remaining fields.
    if (!Intrinsics.areEqual(this.sourceLabel, kernelRuntimeInfo.sourceLabel)) return false;
    if (!Intrinsics.areEqual(this.packageName, kernelRuntimeInfo.packageName)) return false;
    if (!Intrinsics.areEqual(this.versionName, kernelRuntimeInfo.versionName)) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    int labelHash = this.sourceLabel.hashCode();
    String packageName = this.packageName;
    int versionHash = 0;
    // Absent package or version names hash as 0, while sourceLabel is dereferenced and must be
    // non-null.
    int packageHash = packageName == null ? 0 : packageName.hashCode();
    String versionName = this.versionName;
    if (versionName != null) {
      versionHash = versionName.hashCode();
    }
    // Equivalent to (sourceLabel*31 + package)*31 + version.
    return versionHash + (labelHash * 31 + packageHash) * 31;
  }

  @Override
  public final String toString() {
    String sourceLabel = this.sourceLabel;
    String packageName = this.packageName;
    String versionName = this.versionName;
    // Prints under the NativeWebViewKernelRuntimeInfo name, with null shown for missing names.
    StringBuilder stringBuilder = new StringBuilder("NativeWebViewKernelRuntimeInfo(sourceLabel=");
    stringBuilder.append(sourceLabel);
    stringBuilder.append(", packageName=");
    stringBuilder.append(packageName);
    stringBuilder.append(", versionName=");
    stringBuilder.append(versionName);
    stringBuilder.append(")");
    return stringBuilder.toString();
  }
}
