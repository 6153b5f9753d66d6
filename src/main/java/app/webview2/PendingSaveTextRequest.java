/*
 * Immutable record of a text save waiting for the document picker result: the request id and type
 * for the reply, the text to write and the BridgeSender. ActivityResultHandler writes content as
 * UTF-8 after a byte order mark and answers ok, CANCELLED, INVALID_RESULT or WRITE_FAILED.
 */
package app.webview2;

import app.bridge.BridgeSender;
import kotlin.jvm.internal.Intrinsics;

public final class PendingSaveTextRequest {

	public final String requestId;

	public final String requestType;

	public final String content;

	public final BridgeSender responder;

	public PendingSaveTextRequest(String requestId, String requestType, String content, BridgeSender responder) {
		// Only responder is checked for null here; content is read later by the save branch.
		Intrinsics.checkNotNullParameter(responder, "responder");
		this.requestId = requestId;
		this.requestType = requestType;
		this.content = content;
		this.responder = responder;
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof PendingSaveTextRequest)) return false;
		PendingSaveTextRequest pendingSaveTextRequest = (PendingSaveTextRequest) other;
		if (!Intrinsics.areEqual(this.requestId, pendingSaveTextRequest.requestId)) return false;
		if (!Intrinsics.areEqual(this.requestType, pendingSaveTextRequest.requestType)) return false;
		if (!Intrinsics.areEqual(this.content, pendingSaveTextRequest.content)) return false;
		if (!Intrinsics.areEqual(this.responder, pendingSaveTextRequest.responder)) return false;
		return true;
	}

	@Override
	public final int hashCode() {
		int hash = this.requestId.hashCode() * 31;
		return this.responder.hashCode() + ReasonFormatter.combineHash(this.content, ReasonFormatter.combineHash(this.requestType, hash, 31), 31);
	}

	@Override
	public final String toString() {
		// The whole content is placed in the string, so its length grows with the text being
		// saved.
		return "PendingSaveTextRequest(id=" + this.requestId + ", type=" + this.requestType + ", content=" + this.content + ", responder=" + this.responder + ")";
	}
}
