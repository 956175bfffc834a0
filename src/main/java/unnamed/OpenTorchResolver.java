/*
 * Resolver for a callback-to-future adapter used during image capture. It sets the capture state's
 * flag b, calls f(true) on the use case's camera control, and attaches an OpenTorchListener that
 * holds the completer, run on the executor from Maths.J().
 */
package unnamed;

import Jama.util.Maths;

import androidx.camera.core.CameraControl;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.CallbackToFutureAdapter$Completer;
import androidx.concurrent.futures.CallbackToFutureAdapter$Resolver;

public final class OpenTorchResolver implements CallbackToFutureAdapter$Resolver {
    public final ImageCapture imageCapture;
    public final ImageCapture.TakePictureState takePictureState;

    public OpenTorchResolver(ImageCapture imageCapture, ImageCapture.TakePictureState takePictureState) {
        this.imageCapture = imageCapture;
        this.takePictureState = takePictureState;
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter$Completer completer) {
        UseCase imageCapture = this.imageCapture;
        ImageCapture.TakePictureState takePictureState = this.takePictureState;
        CameraControl cameraControl = imageCapture.b();
        takePictureState.b = true;
        cameraControl.f(true).c(new OpenTorchListener(completer), Maths.J());
        // The returned string only labels the future. The future ends through the completer given
        // to OpenTorchListener.
        return "openTorch";
    }
}
