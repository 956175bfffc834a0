/*
 * Carries the details of a failed image capture in a Runnable; run wraps the code, message and
 * cause in an ImageCaptureException and hands it to the callback stored on the request.
 */
package unnamed;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

public final class ImageCaptureErrorRunnable implements Runnable {

    public final ImageCapture.ImageCaptureRequest request;

    public final int errorCode;

    public final String errorMessage;

    public final Throwable cause;

    public ImageCaptureErrorRunnable(ImageCapture.ImageCaptureRequest request, int errorCode, String errorMessage, Throwable cause) {
        this.request = request;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.cause = cause;
    }

    @Override
    public void run() {
        ImageCapture.ImageCaptureRequest request = this.request;
        int errorCode = this.errorCode;
        String errorMessage = this.errorMessage;
        Throwable cause = this.cause;
        ImageCapture.OnImageCapturedCallback callback;
        callback = request.e;
        ImageCaptureException exception;
        // The exception is built when run executes, not at construction, and is passed to b on the
        // val$d field of the callback cast to ImageCapture$3; a callback of any other type makes
        // the cast throw ClassCastException.
        exception = new ImageCaptureException(errorCode, errorMessage, cause);
        ((ImageCapture$3) callback).val$d.b(exception);
    }


}
