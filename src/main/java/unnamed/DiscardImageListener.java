/*
 * Image-available listener, shared as one stateless INSTANCE, that takes the latest image from the
 * reader and closes it at once so no acquired image stays open.
 */
package unnamed;

import android.util.Log;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.ImageReaderProxy;

public final class DiscardImageListener implements ImageReaderProxy.OnImageAvailableListener {
    public static final DiscardImageListener INSTANCE = new DiscardImageListener();

    @Override
    public final void onImageAvailable(ImageReaderProxy imageReaderProxy) {
        ImageCapture.Defaults defaults = ImageCapture.DEFAULT_CONFIG;
        // An IllegalStateException from acquiring the image is logged and swallowed, so this
        // callback does not throw it to the reader.
        try {
            ImageProxy imageProxy = imageReaderProxy.acquireLatestImage();
            try {
                String message = "Discarding ImageProxy which was inadvertently acquired: " + imageProxy;
                if (imageProxy != null) {
                    imageProxy.close();
                }
            } catch (Throwable throwable) {
                if (imageProxy != null) {
                    imageProxy.close();
                }
                throw throwable;
            }
        } catch (IllegalStateException e) {
            Log.e("ImageCapture", "Failed to acquire latest image.", e);
        }
    }
}
