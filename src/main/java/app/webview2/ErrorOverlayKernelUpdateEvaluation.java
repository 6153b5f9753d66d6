/*
 * Immutable result of a kernel update check for the error overlay: a required status message, the
 * recovery action to offer and an optional label for that action.
 */
package app.webview2;

import kotlin.jvm.internal.Intrinsics;

public final class ErrorOverlayKernelUpdateEvaluation {
    public final String statusMessage;
    public final RecoveryAction actionKind;
    public final String actionLabel;

    /**
     * Shorthand for a message with no action: kind NONE and a null label.
     */
    public ErrorOverlayKernelUpdateEvaluation(String statusMessage) {
        this(statusMessage, RecoveryAction.NONE, null);
    }

    public ErrorOverlayKernelUpdateEvaluation(String statusMessage, RecoveryAction actionKind, String actionLabel) {
        Intrinsics.checkNotNullParameter(statusMessage, "statusMessage");
        // actionKind is required as well, so a null kind throws here rather than later in
        // hashCode.
        Intrinsics.checkNotNullParameter(actionKind, "actionKind");
        this.statusMessage = statusMessage;
        this.actionKind = actionKind;
        this.actionLabel = actionLabel;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ErrorOverlayKernelUpdateEvaluation)) {
            return false;
        }
        ErrorOverlayKernelUpdateEvaluation errorOverlayKernelUpdateEvaluation = (ErrorOverlayKernelUpdateEvaluation) obj;
        return Intrinsics.areEqual(this.statusMessage, errorOverlayKernelUpdateEvaluation.statusMessage) && this.actionKind == errorOverlayKernelUpdateEvaluation.actionKind && Intrinsics.areEqual(this.actionLabel, errorOverlayKernelUpdateEvaluation.actionLabel);
    }

    @Override
    public final int hashCode() {
        // Hash is ((statusMessage*31 + actionKind)*31) + labelHash, with labelHash 0 for a null
        // label; the enum's hashCode is identity-based, so it can differ between runs.
        int result = (this.actionKind.hashCode() + (this.statusMessage.hashCode() * 31)) * 31;
        String actionLabel = this.actionLabel;
        return result + (actionLabel == null ? 0 : actionLabel.hashCode());
    }

    @Override
    public final String toString() {
        return "ErrorOverlayKernelUpdateEvaluation(statusMessage=" + this.statusMessage + ", actionKind=" + this.actionKind + ", actionLabel=" + this.actionLabel + ")";
    }
}
