/*
 * Serves as an async step in a CameraX still-capture future chain. It stores the incoming capture
 * result in the take-picture state and may trigger autofocus. It then uses y to decide whether
 * flash is needed and, if so, starts the matching torch or precapture step. The returned future
 * finishes with that step, or is an already-completed null future when nothing must wait. The
 * state flags c and d are set to true when the autofocus trigger and the AE precapture start.
 */
package unnamed;

import Jama.util.Maths;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.Logger;
import androidx.camera.core.impl.CameraCaptureMetaData$AeState;
import androidx.camera.core.impl.CameraCaptureMetaData$AfMode;
import androidx.camera.core.impl.CameraCaptureMetaData$AfState;
import androidx.camera.core.impl.CameraCaptureResult;
import androidx.camera.core.impl.CameraInternal;
import androidx.camera.core.impl.utils.futures.AsyncFunction;
import androidx.camera.core.impl.utils.futures.ChainingListenableFuture;
import androidx.camera.core.impl.utils.futures.Futures;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

public final class ImageCapturePrecaptureFunction implements AsyncFunction {
    public final ImageCapture imageCapture;
    public final ImageCapture.TakePictureState state;

    public ImageCapturePrecaptureFunction(ImageCapture proxy, ImageCapture.TakePictureState state) {
        imageCapture = proxy;
        this.state = state;
    }

    @Override
    public final ListenableFuture apply(Object o) {
        ListenableFuture future;
        CameraCaptureResult result = (CameraCaptureResult) o;
        ImageCapture proxy = imageCapture;
        ImageCapture.TakePictureState state = this.state;

        state.a = result;
        boolean shouldFlash = false;

        // Autofocus is triggered only when q is set, the AF mode is ON_MANUAL_AUTO and the AF
        // state is INACTIVE. Nothing from that call feeds the returned future, so the chain does
        // not wait for focus.
        if (proxy.q && result.f() == CameraCaptureMetaData$AfMode.ON_MANUAL_AUTO && state.a.h() == CameraCaptureMetaData$AfState.INACTIVE) {
            Logger.a("ImageCapture", "triggerAf", null);

            state.c = true;

            proxy.b().e().c(AfTriggerTask.INSTANCE, Maths.J());
        }

        // y picks the branch: 0 needs flash only when the AE state is FLASH_REQUIRED, 1 always
        // needs it, 2 never does, and any other value throws AssertionError.
        int flashResult = proxy.y();
        if (flashResult == 0) {
            if (state.a.g() == CameraCaptureMetaData$AeState.FLASH_REQUIRED) {
                shouldFlash = true;
            }
        } else if (flashResult == 1) {
            shouldFlash = true;
        } else if (flashResult != 2) {
            throw new AssertionError(proxy.y());
        }

        // When flash is needed, either open the torch or run an AE precapture
        if (shouldFlash) {
            if (proxy.A) {
                CameraInternal internal = proxy.a();

                if (internal != null && ((Integer) internal.a().b().d()).intValue() == 1) {
                    future = Futures.d(null);
                } else {
                    Logger.a("ImageCapture", "openTorch", null);
                    future = Maths.W(new OpenTorchResolver(proxy, state));
                }
            } else {
                Logger.a("ImageCapture", "triggerAePrecapture", null);

                state.d = true;

                ListenableFuture captureResultFuture = proxy.b().a();
                Executor executor = Maths.J();
                ChainingListenableFuture chainedFuture = new ChainingListenableFuture<>(new Futures$1(FutureResultMapper.INSTANCE), captureResultFuture);
                captureResultFuture.c(chainedFuture, executor);
                future = chainedFuture;
            }
        } else {
            future = Futures.d(null);
        }

        return future;
    }
}
