/*
 * Immutable result of an APK update check for the error overlay: a required status message, an
 * optional download URL and a force-update flag, compared and hashed field by field.
 */
package app.webview2;

import kotlin.jvm.internal.Intrinsics;

public final class ErrorOverlayApkUpdateEvaluation {
    public final String statusMessage;
    public final String downloadUrl;
    public final boolean forceUpdate;

    public ErrorOverlayApkUpdateEvaluation(String statusMessage, String downloadUrl, boolean forceUpdate) {
        Intrinsics.checkNotNullParameter(statusMessage, "statusMessage");
        this.statusMessage = statusMessage;
        // downloadUrl may be null, and equals and hashCode both handle that case.
        this.downloadUrl = downloadUrl;
        this.forceUpdate = forceUpdate;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ErrorOverlayApkUpdateEvaluation)) {
            return false;
        }
        ErrorOverlayApkUpdateEvaluation errorOverlayApkUpdateEvaluation = (ErrorOverlayApkUpdateEvaluation) obj;
        return Intrinsics.areEqual(this.statusMessage, errorOverlayApkUpdateEvaluation.statusMessage) && Intrinsics.areEqual(this.downloadUrl, errorOverlayApkUpdateEvaluation.downloadUrl) && this.forceUpdate == errorOverlayApkUpdateEvaluation.forceUpdate;
    }

    @Override
    public final int hashCode() {
        int result = this.statusMessage.hashCode() * 31;
        String downloadUrl = this.downloadUrl;
        // Computes ((statusMessage.hashCode()*31 + urlHash)*31) + Boolean.hashCode(forceUpdate),
        // with urlHash 0 for a null URL; forceUpdate true adds 1231 and false adds 1237.
        return Boolean.hashCode(this.forceUpdate) + ((result + (downloadUrl == null ? 0 : downloadUrl.hashCode())) * 31);
    }

    @Override
    public final String toString() {
        return "ErrorOverlayApkUpdateEvaluation(statusMessage=" + this.statusMessage + ", downloadUrl=" + this.downloadUrl + ", forceUpdate=" + this.forceUpdate + ")";
    }
}
