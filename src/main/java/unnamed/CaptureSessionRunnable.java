/*
 * Runs a deferred call on a camera capture session by passing the stored session to its own r
 * method, so the call can be posted to an executor.
 */
package unnamed;

import androidx.camera.camera2.internal.SynchronizedCaptureSessionBaseImpl;

public final class CaptureSessionRunnable implements Runnable {
    public final SynchronizedCaptureSessionBaseImpl session;

    public CaptureSessionRunnable(SynchronizedCaptureSessionBaseImpl session) {
        this.session = session;
    }

    @Override
    public final void run() {
        SynchronizedCaptureSessionBaseImpl session = this.session;
        session.r(session);
    }
}
