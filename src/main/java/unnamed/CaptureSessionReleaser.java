/*
 * Walks a set of SynchronizedCaptureSession objects in insertion order. For each session it calls
 * n on the object returned by that session's b method, passing the session itself.
 */
package unnamed;

import androidx.camera.camera2.internal.SynchronizedCaptureSession;

import java.util.Iterator;
import java.util.LinkedHashSet;

public final class CaptureSessionReleaser implements Runnable {
    public final LinkedHashSet sessions;

    public CaptureSessionReleaser(LinkedHashSet sessions) {
        this.sessions = sessions;
    }

    @Override
    public final void run() {
        Iterator iterator = sessions.iterator();

        SynchronizedCaptureSession session;
        while(iterator.hasNext()) {
            session = (SynchronizedCaptureSession)iterator.next();
            session.b().n(session);
        }

    }
}
