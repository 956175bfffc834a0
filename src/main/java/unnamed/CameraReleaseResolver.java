/*
 * When a CallbackToFutureAdapter future is built, hands its completer to the wrapped
 * Camera2CameraImpl by storing it in the camera's field C, and returns a label for that future.
 */
package unnamed;

import Jama.util.Maths;

import androidx.camera.camera2.internal.Camera2CameraImpl;
import androidx.concurrent.futures.CallbackToFutureAdapter$Completer;
import androidx.concurrent.futures.CallbackToFutureAdapter$Resolver;

/**
 * Stores the completer that is signalled when the camera has been released.
 */
public final class CameraReleaseResolver implements CallbackToFutureAdapter$Resolver {
    public final Camera2CameraImpl camera;

    public CameraReleaseResolver(Camera2CameraImpl camera) {
        this.camera = camera;
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter$Completer completer) {
        Camera2CameraImpl camera;
        camera = this.camera;
        // The condition passed here is that no completer is stored yet; it is checked before the
        // assignment below replaces C.
        Maths.r(camera.C == null, "Camera can only be released once, so release completer should be null on creation.");
        camera.C = completer;
        // The returned string only labels the future; CallbackToFutureAdapter uses it in the
        // future's description.
        return "Release[camera=" + camera + "]";
    }
}
