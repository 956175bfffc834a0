/*
 * Captures a DRM event dispatcher and a listener in a Runnable; run passes the dispatcher's a and
 * b fields to the listener's e0.
 */
package unnamed;

import com.google.android.exoplayer2.drm.DrmSessionEventListener;

/** {@link Runnable} that dispatches a DRM session event to a {@link DrmSessionEventListener}. */
public final class DrmSessionEventRunnable implements Runnable {

    public final DrmSessionEventListener.EventDispatcher eventDispatcher;
    public final DrmSessionEventListener listener;

    public DrmSessionEventRunnable(DrmSessionEventListener.EventDispatcher eventDispatcher,
                                   DrmSessionEventListener listener) {
        this.eventDispatcher = eventDispatcher;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // a and b are read from the dispatcher when run executes, not captured at construction.
        DrmSessionEventListener.EventDispatcher $this = this.eventDispatcher;
        listener.e0($this.a, $this.b);
    }
}
