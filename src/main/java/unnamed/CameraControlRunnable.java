/*
 * Shared singleton Runnable whose run only reads a static int from Camera2CameraControlImpl and
 * discards it.
 */
package unnamed;

import androidx.camera.camera2.internal.Camera2CameraControlImpl;

public final class CameraControlRunnable implements Runnable {
    public static final CameraControlRunnable INSTANCE;

    static {
        INSTANCE = new CameraControlRunnable();
    }

    @Override
    public final void run() {
        final int value = Camera2CameraControlImpl.b;
    }
}
