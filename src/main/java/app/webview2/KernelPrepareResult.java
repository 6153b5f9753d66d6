/*
 * Carries a ready flag, a state and a message, an optional package name and version name, and a
 * restart flag as one immutable value. Equality and hashing cover all six fields, so two results
 * that agree on every field are interchangeable.
 */
package app.webview2;

import kotlin.jvm.internal.Intrinsics;

public final class KernelPrepareResult {
  public final boolean ready;
  public final String state;
  public final String message;
  public final String packageName;
  public final String versionName;
  public final boolean requiresRestart;

  public KernelPrepareResult(boolean ready, String state, String message, String packageName, String versionName, boolean requiresRestart) {
    this.ready = ready;
    this.state = state;
    this.message = message;
    this.packageName = packageName;
    this.versionName = versionName;
    this.requiresRestart = requiresRestart;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof KernelPrepareResult)) return false;
    KernelPrepareResult kernelPrepareResult = (KernelPrepareResult)other;
    // Fields are compared in declaration order and the first mismatch returns false; strings go
    // through Intrinsics.areEqual, so two null package or version names count as equal.
    if (this.ready != kernelPrepareResult.ready) return false;
    if (!Intrinsics.areEqual(this.state, kernelPrepareResult.state)) return false;
    if (!Intrinsics.areEqual(this.message, kernelPrepareResult.message)) return false;
    if (!Intrinsics.areEqual(this.packageName, kernelPrepareResult.packageName)) return false;
    if (!Intrinsics.areEqual(this.versionName, kernelPrepareResult.versionName)) return false;
    if (this.requiresRestart != kernelPrepareResult.requiresRestart) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    int readyHash = Boolean.hashCode(this.ready);
    int stateHash = this.state.hashCode();
    int messageHash = this.message.hashCode();
    String packageName = this.packageName;
    int versionHash = 0;
    // packageName and versionName may be null and then contribute 0; state and message are
    // dereferenced and must be non-null.
    int packageHash = packageName == null ? 0 : packageName.hashCode();
    String versionName = this.versionName;
    if (versionName != null) {
      versionHash = versionName.hashCode();
    }
    // Equivalent to ((((ready*31 + state)*31 + message)*31 + package)*31 + version)*31 + restart,
    // where Boolean.hashCode gives 1231 for true and 1237 for false.
    return Boolean.hashCode(this.requiresRestart) + ((((messageHash + (stateHash + readyHash * 31) * 31) * 31 + packageHash) * 31 + versionHash) * 31);
  }

  public final String toString() {
    boolean ready = this.ready;
    String state = this.state;
    String message = this.message;
    String packageName = this.packageName;
    String versionName = this.versionName;
    boolean requiresRestart = this.requiresRestart;
    // Uses the NativeWebViewKernelPrepareResult name and prints null for an absent package or
    // version name.
    StringBuilder stringBuilder = new StringBuilder("NativeWebViewKernelPrepareResult(ready=");
    stringBuilder.append(ready);
    stringBuilder.append(", state=");
    stringBuilder.append(state);
    stringBuilder.append(", message=");
    stringBuilder.append(message);
    stringBuilder.append(", packageName=");
    stringBuilder.append(packageName);
    stringBuilder.append(", versionName=");
    stringBuilder.append(versionName);
    stringBuilder.append(", requiresRestart=");
    stringBuilder.append(requiresRestart);
    stringBuilder.append(")");
    return stringBuilder.toString();
  }
}
