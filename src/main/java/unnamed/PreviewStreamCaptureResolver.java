/*
 * Bridges a camera capture callback to a future. When CallbackToFutureAdapter attaches its
 * completer, this class builds a PreviewStreamStateObserver$2 bound to the observer, the completer
 * and the camera info. It adds that callback to the caller's list and registers it on the camera
 * info through c, using the executor from Maths.J. The returned string is the future's debug
 * label.
 */
package unnamed;

import Jama.util.Maths;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.impl.CameraInfoInternal;
import androidx.camera.view.PreviewStreamStateObserver;
import androidx.concurrent.futures.CallbackToFutureAdapter$Completer;
import androidx.concurrent.futures.CallbackToFutureAdapter$Resolver;

import java.util.List;

public final class PreviewStreamCaptureResolver implements CallbackToFutureAdapter$Resolver {
    public final PreviewStreamStateObserver observer;
    public final CameraInfo cameraInfo;
    public final List listeners;

    public PreviewStreamCaptureResolver(PreviewStreamStateObserver proxy, CameraInfo cameraInfo, List listeners) {
        observer = proxy;
        this.cameraInfo = cameraInfo;
        this.listeners = listeners;
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter$Completer completer) {
        PreviewStreamStateObserver proxy = observer;
        CameraInfo cameraInfo = this.cameraInfo;
        List list = listeners;

        // The camera info must implement CameraInfoInternal, or this cast throws
        // ClassCastException.
        CameraInfoInternal cameraInfoInternal = (CameraInfoInternal) cameraInfo;
        PreviewStreamStateObserver$2 observer = new PreviewStreamStateObserver$2(proxy, completer, cameraInfo);

        // Because the callback is added to the list before it is registered, the list already
        // holds it if it fires right away.
        list.add(observer);

        cameraInfoInternal.c(Maths.J(), observer);

        return "waitForCaptureResult";
    }
}
