/*
 * Runnable that, while holding the lock on surface.i, closes m, releases n, calls a on s and then
 * sets k to true.
 */
package unnamed;

import androidx.camera.core.ProcessingSurface;

public final class ProcessingSurfaceCloser implements Runnable {

    public final ProcessingSurface surface;

    public ProcessingSurfaceCloser(ProcessingSurface surface) {
        this.surface = surface;
    }

    @Override
    public final void run() {

        ProcessingSurface surface = this.surface;

        synchronized (surface.i) {
            // When k is already true it returns, so a second run skips the three calls.
            if (surface.k) {
                return;
            }

            surface.m.close();
            surface.n.release();
            surface.s.a();

            surface.k = true;
        }
    }
}
