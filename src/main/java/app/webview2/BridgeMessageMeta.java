/*
 * Value pair of a message id and a message type, compared field by field with null-tolerant
 * equality and printed as id and type.
 */
package app.webview2;

import kotlin.jvm.internal.Intrinsics;

public final class BridgeMessageMeta {
    public final String messageId;
    public final String messageType;

    public BridgeMessageMeta(String id, String type) {
        this.messageId = id;
        this.messageType = type;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BridgeMessageMeta)) {
            return false;
        }
        BridgeMessageMeta other = (BridgeMessageMeta) obj;
        return Intrinsics.areEqual(this.messageId, other.messageId) && Intrinsics.areEqual(this.messageType, other.messageType);
    }

    @Override
    public final int hashCode() {
        // The hash is 31 times the id hash plus the type hash: id hash 2 and type hash 5 give 67.
        // Both fields must be non-null here.
        return this.messageType.hashCode() + (this.messageId.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "BridgeMessageMeta(id=" + this.messageId + ", type=" + this.messageType + ")";
    }
}
