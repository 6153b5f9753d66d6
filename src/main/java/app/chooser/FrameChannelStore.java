package app.chooser;

import androidx.lifecycle.ViewModelStore;

/**
 * The channel StateHolder kinds 1 and 2 hold: the ViewModelStore of kind 2, and for kind 1 the
 * receiver of the display frames that FrameTicker forwards.
 */
public class FrameChannelStore extends ViewModelStore {
    /**
     * Called once per display frame this channel is subscribed to; does nothing unless
     * overridden.
     */
    public void onFrame(long frameTimeNanos) {
    }
}
