/*
 * Forwards a stored VideoSize to the listener held by a
 * VideoRendererEventListener.EventDispatcher, calling the listener's g with it when run.
 */
package unnamed;

import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.android.exoplayer2.video.VideoSize;

public final class VideoSizeChangedRunnable implements Runnable {
    public final VideoRendererEventListener.EventDispatcher eventDispatcher;
    public final VideoSize videoSize;

    public VideoSizeChangedRunnable(final VideoRendererEventListener.EventDispatcher eventDispatcher, final VideoSize videoSize) {
        this.eventDispatcher = eventDispatcher;
        this.videoSize = videoSize;
    }

    @Override
    public final void run() {
        final VideoRendererEventListener.EventDispatcher eventDispatcher = this.eventDispatcher;
        final VideoSize videoSize = this.videoSize;
        // The listener is read when the runnable executes, not when it is built, so it is whatever
        // b holds at that moment.
        final VideoRendererEventListener listener = eventDispatcher.b;
        final int sdkInt = Util.a;
        listener.g(videoSize);
    }
}
