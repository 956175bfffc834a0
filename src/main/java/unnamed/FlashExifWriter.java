/*
 * Translates the flash state of a camera capture into EXIF tags on a builder: an unknown state
 * writes nothing, each known state sets the Flash tag, and a fired flash also sets LightSource to
 * 4.
 */
package unnamed;

import androidx.camera.core.Logger;
import androidx.camera.core.impl.CameraCaptureMetaData$FlashState;
import androidx.camera.core.impl.CameraCaptureResult;
import androidx.camera.core.impl.utils.ExifData;

import java.util.Objects;

public final class FlashExifWriter {
    public static void applyFlashToExif(
            CameraCaptureResult cameraCaptureResult, ExifData.Builder exifBuilder) {
        CameraCaptureMetaData$FlashState state = cameraCaptureResult.e();
        Objects.requireNonNull(exifBuilder);
        if (state == CameraCaptureMetaData$FlashState.UNKNOWN) {
            return;
        }

        int exifBitMask;
        int ordinal = state.ordinal();
        // Branches on the enum's declaration order, so reordering its constants changes the
        // mapping; ordinals other than 1 to 3 are logged and write no tags.
        if (ordinal == 1) {
            exifBitMask = 32; // no flash function
        } else if (ordinal == 2) {
            exifBitMask = 0;
        } else if (ordinal == 3) {
            exifBitMask = 1; // flash fired
        } else {
            Logger.f("ExifData", "Unknown flash state: " + state, null);
            return;
        }
        // Bit 0 of the Flash value marks a fired flash; only ordinal 3 (value 1) sets it, while 32
        // and 0 give false.
        boolean isFlashFired = (exifBitMask & 1) == 1;
        if (isFlashFired) {
            // light source 4 is flash
            exifBuilder.c("LightSource", String.valueOf(4), exifBuilder.e);
        }
        exifBuilder.c("Flash", String.valueOf(exifBitMask), exifBuilder.e);
    }
}
