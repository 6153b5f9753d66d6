/*
 * Holds a restored flag, a state, a message and a restart flag as an immutable value with equality
 * and hashing over all four fields.
 */
package app.webview2;

public final class KernelRestoreResult {
  public final boolean restored;
  public final String state;
  public final String message;
  public final boolean requiresRestart;

  /**
   * Nothing is checked on construction; a null state or message only surfaces later in equals or
   * hashCode.
   */
  public KernelRestoreResult(boolean restored, String state, String message, boolean requiresRestart) {
    this.restored = restored;
    this.state = state;
    this.message = message;
    this.requiresRestart = requiresRestart;
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof KernelRestoreResult)) return false;
    KernelRestoreResult kernelRestoreResult = (KernelRestoreResult)other;
    if (this.restored != kernelRestoreResult.restored) return false;
    // state and message are compared with String.equals on this instance, so they must be non-null
    // here; a null field on the other side simply compares unequal.
    if (!this.state.equals(kernelRestoreResult.state)) return false;
    if (!this.message.equals(kernelRestoreResult.message)) return false;
    if (this.requiresRestart != kernelRestoreResult.requiresRestart) return false;
    return true;
  }

  @Override
  public final int hashCode() {
    int restoredHash = Boolean.hashCode(this.restored);
    int stateHash = this.state.hashCode();
    int messageHash = this.message.hashCode();
    // Equivalent to ((restored*31 + state)*31 + message)*31 + requiresRestart, with 1231 for true
    // and 1237 for false.
    return Boolean.hashCode(this.requiresRestart) + ((messageHash + (stateHash + restoredHash * 31) * 31) * 31);
  }

  @Override
  public final String toString() {
    boolean restored = this.restored;
    String state = this.state;
    String message = this.message;
    boolean requiresRestart = this.requiresRestart;
    // The printed name is NativeWebViewKernelRestoreResult rather than the class name.
    StringBuilder stringBuilder = new StringBuilder("NativeWebViewKernelRestoreResult(restored=");
    stringBuilder.append(restored);
    stringBuilder.append(", state=");
    stringBuilder.append(state);
    stringBuilder.append(", message=");
    stringBuilder.append(message);
    stringBuilder.append(", requiresRestart=");
    stringBuilder.append(requiresRestart);
    stringBuilder.append(")");
    return stringBuilder.toString();
  }
}
