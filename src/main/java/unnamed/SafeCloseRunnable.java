/*
 * Runnable that, synchronized on the proxy's field a, sets c to true, calls d.d(), and closes the
 * proxy only when b is 0.
 */
package unnamed;

import androidx.camera.core.SafeCloseImageReaderProxy;

public final class SafeCloseRunnable implements Runnable {
    public final SafeCloseImageReaderProxy proxy;

    public SafeCloseRunnable(SafeCloseImageReaderProxy safeCloseImageReaderProxy) {
        this.proxy = safeCloseImageReaderProxy;
    }

    @Override
    public final void run() {
        SafeCloseImageReaderProxy safeCloseImageReaderProxy = this.proxy;
        // All steps sit in one synchronized block, so the check of b and the close happen together
        // with the flag change.
        synchronized (safeCloseImageReaderProxy.a) {
            safeCloseImageReaderProxy.c = true;
            safeCloseImageReaderProxy.d.d();
            if (safeCloseImageReaderProxy.b == 0) {
                safeCloseImageReaderProxy.close();
            }
        }
    }
}
