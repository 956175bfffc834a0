/*
 * Delivers an audio renderer error as a Runnable. The dispatcher and exception are captured at
 * construction, and run passes the exception to N on the dispatcher's listener field b, on
 * whatever thread runs the task.
 */
package unnamed;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.util.Util;

public final class AudioErrorDispatchRunnable implements Runnable {
    public final AudioRendererEventListener.EventDispatcher dispatcher;
    public final Exception error;

    public AudioErrorDispatchRunnable(AudioRendererEventListener.EventDispatcher dispatcher, Exception error) {
        this.dispatcher = dispatcher;
        this.error = error;
    }

    @Override
    public final void run() {
        AudioRendererEventListener.EventDispatcher dispatcher = this.dispatcher;
        Exception exception = this.error;

        AudioRendererEventListener listener = dispatcher.b;
        int i = Util.a;
        listener.N(exception);
    }
}
