/*
 * Delivers a video output object and its render time as a Runnable. The dispatcher, output and
 * time are captured at construction, and run passes the output and time to K on the dispatcher's
 * listener field b.
 */
package unnamed;

import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

public final class VideoFirstFrameRunnable implements Runnable {
    public final VideoRendererEventListener.EventDispatcher dispatcher;
    public final Object output;
    public final long renderTimeMs;

    public VideoFirstFrameRunnable(VideoRendererEventListener.EventDispatcher dispatcher, Object output, long renderTimeMs) {
        this.dispatcher = dispatcher;
        this.output = output;
        this.renderTimeMs = renderTimeMs;
    }

    @Override
    public final void run() {
        VideoRendererEventListener.EventDispatcher dispatcher = this.dispatcher;
        Object output = this.output;
        long htRenderTimeMs = this.renderTimeMs;

        VideoRendererEventListener listener = dispatcher.b;
        int i = Util.a;
        listener.K(output, htRenderTimeMs);
    }
}
