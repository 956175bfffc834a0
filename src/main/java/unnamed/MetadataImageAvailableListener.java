/*
 * Drains newly reported images from a camera image reader into a metadata image reader. Each
 * acquired image is put into the reader's map i under the key image.J().c(), and then reader.i()
 * runs. All of this happens under the reader's lock.
 */
package unnamed;

import androidx.camera.core.ImageProxy;
import androidx.camera.core.Logger;
import androidx.camera.core.MetadataImageReader;
import androidx.camera.core.impl.ImageReaderProxy;

public final class MetadataImageAvailableListener implements ImageReaderProxy.OnImageAvailableListener {
    public final MetadataImageReader reader;

    public MetadataImageAvailableListener(MetadataImageReader reader) {
        this.reader = reader;
    }

    @Override
    public final void onImageAvailable(ImageReaderProxy imageReader) {
        MetadataImageReader reader = this.reader;
        synchronized (reader.a) {
            // Once reader.d is set, the callback does nothing; the flag is read under the same
            // lock that guards the drain.
            if (reader.d) {
                return;
            }

            int numImages = 0;
            ImageProxy image;
            // The loop stops when no image comes back, including after a failed acquire that is
            // only logged. It also stops once it has taken as many images as imageReader.e()
            // reports.
            do {
                image = null;
                try {
                    image = imageReader.f();
                } catch (IllegalStateException e) {
                    Logger.a("MetadataImageReader", "Failed to acquire next image.", e);
                }
                if (image != null) {
                    ++numImages;
                    reader.i.put(image.J().c(), image);
                    reader.i();
                }
            } while (image != null && numImages < imageReader.e());
        }
    }
}
