/*
 * A Consumer that keeps one exception and passes it to the e method of each DRM event dispatcher
 * it is handed.
 */
package unnamed;

import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.util.Consumer;

public final class DrmErrorConsumer implements Consumer {
    public final Exception exception;

    public DrmErrorConsumer(Exception exception) {
        this.exception = exception;
    }

    @Override
    public final void a(Object listener) {
        ((DrmSessionEventListener.EventDispatcher) listener).e(this.exception);
    }
}
