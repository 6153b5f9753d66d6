/*
 * Immutable value holding a bridge request's id, type and JSON payload, with field-by-field
 * equality, a hash and a readable string form.
 */
package app.webview2;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class BridgeRequest {
    public final String id;
    public final String type;
    public final JSONObject payload;

    public BridgeRequest(String id, String type, JSONObject payload) {
        this.id = id;
        this.type = type;
        this.payload = payload;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BridgeRequest)) {
            return false;
        }
        BridgeRequest other = (BridgeRequest) obj;
        return Intrinsics.areEqual(this.id, other.id) && Intrinsics.areEqual(this.type, other.type) && Intrinsics.areEqual(this.payload, other.payload);
    }

    @Override
    public final int hashCode() {
        // Folds id, type and payload into one hash through ReasonFormatter.combineHash with
        // multiplier 31; id and payload must be non-null here or hashCode throws, although equals
        // accepts nulls.
        return this.payload.hashCode() + ReasonFormatter.combineHash(this.type, this.id.hashCode() * 31, 31);
    }

    @Override
    public final String toString() {
        return "BridgeRequest(id=" + this.id + ", type=" + this.type + ", payload=" + this.payload + ")";
    }
}
