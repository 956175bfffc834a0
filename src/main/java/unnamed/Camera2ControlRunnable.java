/*
 * Runnable that, when run, calls the stored camera control's k method with the h value read from
 * its n field at that moment, not when the runnable was built.
 */
package unnamed;

import androidx.camera.camera2.internal.Camera2CameraControlImpl;

public final class Camera2ControlRunnable implements Runnable {
    public final Camera2CameraControlImpl control;

    public Camera2ControlRunnable(Camera2CameraControlImpl camera2CameraControlImpl) {
        this.control = camera2CameraControlImpl;
    }

    @Override
    public final void run() {
        Camera2CameraControlImpl camera2CameraControlImpl = this.control;
        camera2CameraControlImpl.k(camera2CameraControlImpl.n.h);
    }
}
