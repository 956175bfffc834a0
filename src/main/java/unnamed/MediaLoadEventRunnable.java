/*
 * A Runnable that delivers one MediaLoadData to one MediaSourceEventListener by calling its p
 * method. The dispatcher's a and b fields are read when run executes, not when the runnable is
 * built.
 */
package unnamed;

import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

public final class MediaLoadEventRunnable implements Runnable {

    public final MediaSourceEventListener.EventDispatcher dispatcher;
    public final MediaSourceEventListener listener;
    public final MediaLoadData loadData;

    public MediaLoadEventRunnable(
            MediaSourceEventListener.EventDispatcher dispatcher,
            MediaSourceEventListener listener,
            MediaLoadData loadData) {
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.loadData = loadData;
    }

    @Override
    public final void run() {
        MediaSourceEventListener.EventDispatcher dispatcher = this.dispatcher;
        this.listener.p(dispatcher.a, dispatcher.b, this.loadData);
    }
}
