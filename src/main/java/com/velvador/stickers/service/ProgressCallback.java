/*
 * Receives a collage render's outcome: the written path with its EXIF data, a failure, or
 * percentage progress.
 */
package com.velvador.stickers.service;

import com.velvador.stickers.models.Collage;
import com.velvador.stickers.models.ExifData;

public interface ProgressCallback {
    void onResult(Collage collage, String path, ExifData exifData);
    void onError(Collage collage, Throwable e);
    void onProgress(Collage collage, int percent);
}
