package app.frame;

import android.view.Choreographer;

import app.chooser.FrameChannelStore;
import app.webview2.StateHolder;

/**
 * The frame callback of a StateHolder of kind 1: each display frame it receives goes to the
 * holder's channel (primary).
 */
public final class FrameTicker implements Choreographer.FrameCallback {
    public final StateHolder holder;

    public FrameTicker(StateHolder holder) {
        this.holder = holder;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        ((FrameChannelStore) this.holder.primary).onFrame(frameTimeNanos);
    }
}
