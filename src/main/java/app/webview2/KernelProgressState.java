/*
 * Describes a progress indicator as an immutable value: whether it is active, a stage and a
 * message, an optional percentage, and whether the progress is indeterminate. Equality and hashing
 * cover all five fields.
 */
package app.webview2;

import kotlin.jvm.internal.Intrinsics;

public final class KernelProgressState {
  public final boolean active;
  public final String stage;
  public final String message;
  public final Integer percentage;
  public final boolean indeterminate;

  /**
   * The default is an inactive idle state with an empty message, no percentage and a determinate
   * indicator.
   */
  public KernelProgressState() {
    this(false, "idle", "", null, false);
  }

  public KernelProgressState(boolean active, String stage, String message, Integer percentage, boolean indeterminate) {
    this.active = active;
    this.stage = stage;
    this.message = message;
    // A null percentage is allowed and kept as is; nothing here ties it to the indeterminate flag
    // or limits its range.
    this.percentage = percentage;
    this.indeterminate = indeterminate;
  }

  public final boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof KernelProgressState)) return false;
    KernelProgressState kernelProgressState = (KernelProgressState)other;
    if (this.active != kernelProgressState.active) return false;
    if (!Intrinsics.areEqual(this.stage, kernelProgressState.stage)) return false;
    if (!Intrinsics.areEqual(this.message, kernelProgressState.message)) return false;
    if (!Intrinsics.areEqual(this.percentage, kernelProgressState.percentage)) return false;
    if (this.indeterminate != kernelProgressState.indeterminate) return false;
    return true;
  }

  public final int hashCode() {
    int activeHash = Boolean.hashCode(this.active);
    int stageHash = this.stage.hashCode();
    int messageHash = this.message.hashCode();
    Integer percentage = this.percentage;
    // A null percentage contributes 0; stage and message are dereferenced and must be non-null.
    int percentageHash = 0;
    if (percentage != null) {
	  percentageHash = percentage.hashCode();
    }
    // Equivalent to (((active*31 + stage)*31 + message)*31 + percentage)*31 + indeterminate.
    return Boolean.hashCode(this.indeterminate) + (((messageHash + (stageHash + activeHash * 31) * 31) * 31 + percentageHash) * 31);
  }

  public final String toString() {
    boolean active = this.active;
    String stage = this.stage;
    String message = this.message;
    Integer percentage = this.percentage;
    boolean indeterminate = this.indeterminate;
    // Prints under the NativeWebViewKernelProgressState name, with null for a missing percentage.
    StringBuilder stringBuilder = new StringBuilder("NativeWebViewKernelProgressState(active=");
    stringBuilder.append(active);
    stringBuilder.append(", stage=");
    stringBuilder.append(stage);
    stringBuilder.append(", message=");
    stringBuilder.append(message);
    stringBuilder.append(", percentage=");
    stringBuilder.append(percentage);
    stringBuilder.append(", indeterminate=");
    stringBuilder.append(indeterminate);
    stringBuilder.append(")");
    return stringBuilder.toString();
  }
}
