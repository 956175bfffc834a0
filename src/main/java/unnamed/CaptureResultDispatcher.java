/*
 * Feeds one total capture result to every listener in the callback's collection a. Each listener
 * whose a method returns true is removed, so a listener keeps receiving results until its method
 * returns true.
 */
package unnamed;

import android.hardware.camera2.TotalCaptureResult;

import androidx.camera.camera2.internal.Camera2CameraControlImpl;

import java.util.HashSet;

public final class CaptureResultDispatcher implements Runnable {
    public final Camera2CameraControlImpl.CameraControlSessionCallback callback;
    public final TotalCaptureResult captureResult;

    public CaptureResultDispatcher(Camera2CameraControlImpl.CameraControlSessionCallback proxy, TotalCaptureResult captureResult) {
        callback = proxy;
        this.captureResult = captureResult;
    }

    @Override
    public final void run() {
        Camera2CameraControlImpl.CameraControlSessionCallback proxy = callback;
        TotalCaptureResult result = captureResult;

        // Removals are gathered in a separate set and applied after the loop, so the collection is
        // not changed while the loop is iterating over it.
        HashSet<Camera2CameraControlImpl.CaptureResultListener> toRemove = new HashSet<>();
        for (Camera2CameraControlImpl.CaptureResultListener listener : proxy.a) {
            if (listener.a(result)) {
                toRemove.add(listener);
            }
        }

        if (!toRemove.isEmpty()) {
            proxy.a.removeAll(toRemove);
        }
    }
}
