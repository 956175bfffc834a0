/*
 * Finishes closing one capture session for a Camera2CameraImpl: it removes the session from the
 * camera's G collection, calls t(session, false) and a() on the surface, then combines the future
 * from t with the surface's d() future. The onComplete runnable is not run here; it is handed,
 * with the Maths.J() executor, to the combined future, so its timing depends on those two futures.
 */
package unnamed;

import Jama.util.Maths;

import androidx.camera.camera2.internal.Camera2CameraImpl;
import androidx.camera.camera2.internal.CaptureSession;
import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.core.impl.utils.futures.ListFuture;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.Arrays;
import java.util.concurrent.Executor;

public final class CaptureSessionCloseRunnable implements Runnable {
    public final Camera2CameraImpl camera;
    public final CaptureSession session;
    public final DeferrableSurface surface;
    public final Runnable onComplete;

    public CaptureSessionCloseRunnable(Camera2CameraImpl camera2CameraImpl, CaptureSession captureSession, DeferrableSurface deferrableSurface, Runnable runnable) {
        this.camera = camera2CameraImpl;
        this.session = captureSession;
        this.surface = deferrableSurface;
        this.onComplete = runnable;
    }

    @Override
    public final void run() {
        Camera2CameraImpl camera2CameraImpl = this.camera;
        CaptureSession captureSession = this.session;
        DeferrableSurface deferrableSurface = this.surface;
        Runnable runnable = this.onComplete;
        camera2CameraImpl.G.remove(captureSession);

        ListenableFuture releaseFuture = camera2CameraImpl.t(captureSession, false);
        deferrableSurface.a();
        // Futures.h receives both futures as one list and returns a ListFuture, which the next
        // lines depend on through their cast.
        ListenableFuture allFuture = Futures.h(Arrays.asList(new ListenableFuture[]{releaseFuture, deferrableSurface.d()}));
        // The executor is fetched here and passed with onComplete to c on the combined future's s
        // field.
        Executor executor = Maths.J();
        ((ListFuture)allFuture).s.c(runnable, executor);
    }
}
