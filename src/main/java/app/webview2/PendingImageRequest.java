/*
 * Immutable record of an image request waiting for an activity result: the bridge request id and
 * type to answer, the source, the JPEG quality and the BridgeSender that replies.
 * ActivityResultHandler reads it from MainActivity and clears it before replying.
 */
package app.webview2;

import app.bridge.BridgeSender;
import kotlin.jvm.internal.Intrinsics;

public final class PendingImageRequest {

	public final String requestId;

	public final String requestType;

	/**
	 * Compared with camera by the permission branch; only that value lets a camera grant or denial
	 * act on the request.
	 */
	public final String source;

	/**
	 * Passed straight to Bitmap.compress for camera bitmaps, which takes values from 0 to 100.
	 */
	public final int quality;

	public final BridgeSender responder;

	public PendingImageRequest(String requestId, String requestType, String source, int quality, BridgeSender responder) {
		// Only responder is checked for null here; the three strings are not.
		Intrinsics.checkNotNullParameter(responder, "responder");
		this.requestId = requestId;
		this.requestType = requestType;
		this.source = source;
		this.quality = quality;
		this.responder = responder;
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof PendingImageRequest)) return false;
		PendingImageRequest pendingImageRequest = (PendingImageRequest) other;
		if (!Intrinsics.areEqual(this.requestId, pendingImageRequest.requestId)) return false;
		if (!Intrinsics.areEqual(this.requestType, pendingImageRequest.requestType)) return false;
		if (!Intrinsics.areEqual(this.source, pendingImageRequest.source)) return false;
		if (this.quality != pendingImageRequest.quality) return false;
		if (!Intrinsics.areEqual(this.responder, pendingImageRequest.responder)) return false;
		return true;
	}

	@Override
	public final int hashCode() {
		int hash = this.requestId.hashCode() * 31;
		// Folds the same fields as equals, in the same order, with multiplier 31.
		return (Integer.hashCode(this.quality) + ReasonFormatter.combineHash(this.source, ReasonFormatter.combineHash(this.requestType, hash, 31), 31)) * 31 + this.responder.hashCode();
	}

	@Override
	public final String toString() {
		return "PendingImageRequest(id=" + this.requestId + ", type=" + this.requestType + ", source=" + this.source + ", quality=" + this.quality + ", responder=" + this.responder + ")";
	}
}
