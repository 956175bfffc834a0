/*
 * Runnable that removes a synchronized capture session from its CaptureSessionRepository and then
 * calls r and f.n with the given session. The session is removed from the repository's collections
 * c and d while holding the repository's lock object b, so both removals happen as one step for
 * any other code that takes the same lock.
 */
package unnamed;

import androidx.camera.camera2.internal.CaptureSessionRepository;
import androidx.camera.camera2.internal.SynchronizedCaptureSession;
import androidx.camera.camera2.internal.SynchronizedCaptureSessionBaseImpl;

public final class CaptureSessionReleaseRunnable
        implements Runnable {

    public final SynchronizedCaptureSessionBaseImpl sessionBase;
    public final SynchronizedCaptureSession session;

    public CaptureSessionReleaseRunnable(SynchronizedCaptureSessionBaseImpl sessionBase,
                                         SynchronizedCaptureSession session) {
        this.sessionBase = sessionBase;
        this.session = session;
    }

    @Override
    public void run() {
        SynchronizedCaptureSessionBaseImpl sessionBaseImpl =
                sessionBase;
        SynchronizedCaptureSession session =
                this.session;
        CaptureSessionRepository captureSessionRepository =
                sessionBaseImpl.b;
        Object lock =
                captureSessionRepository.b;
        synchronized (lock) {
            captureSessionRepository.c
                    .remove(sessionBaseImpl);
            captureSessionRepository.d
                    .remove(sessionBaseImpl);
        }
        // r and f.n run outside the lock, only after the session is gone from both collections.
        sessionBaseImpl.r(session);
        sessionBaseImpl.f.n(session);
    }
}
