/*
 * Runnable that calls b(null) on the DefaultDrmSession it was built with, on whichever thread or
 * executor runs it.
 */
package unnamed;

import com.google.android.exoplayer2.drm.DefaultDrmSession;

public final class DrmSessionTask implements Runnable {

    public final DefaultDrmSession session;

    public DrmSessionTask(DefaultDrmSession defaultDrmSession) {
        this.session = defaultDrmSession;
    }

    @Override
    public final void run() {
        this.session.b(null);
    }
}
