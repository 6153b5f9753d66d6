package app.adapter;

/**
 * A callback of a pooled adapter-update list (StateHolder kind 4): kind says which role it plays
 * (25 reorders the owner's pending updates), owner is the state it serves.
 */
public class UpdateCallback {
    public final int kind;
    public final Object owner;

    public UpdateCallback(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }
}
