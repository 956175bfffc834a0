package com.velvador.photostudio.utils.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.FaceDetector;

import androidx.annotation.NonNull;

import com.velvador.photostudio.services.FaceFinderService;

/**
 * Counts the faces in a bitmap with the platform's face detector. The detector wants an RGB_565
 * bitmap of even width; others are converted first.
 */
public class FaceFinder {
    public static final int MAX_FACES = 8;

    public final Context context;

    public FaceFinder(@NonNull Context context) {
        this.context = context.getApplicationContext();
    }

    /** The number of faces found; both engines use the platform detector. */
    public int findFaces(@NonNull Bitmap bitmap, FaceFinderService.Engine engine) {
        Bitmap input = bitmap;
        if (bitmap.getConfig() != Bitmap.Config.RGB_565 || bitmap.getWidth() % 2 != 0) {
            int width = bitmap.getWidth() - bitmap.getWidth() % 2;
            if (width <= 0) return 0;
            input = Bitmap.createBitmap(width, bitmap.getHeight(), Bitmap.Config.RGB_565);
            new android.graphics.Canvas(input).drawBitmap(bitmap, 0, 0, null);
        }
        try {
            FaceDetector detector = new FaceDetector(input.getWidth(), input.getHeight(), MAX_FACES);
            return detector.findFaces(input, new FaceDetector.Face[MAX_FACES]);
        } finally {
            if (input != bitmap) input.recycle();
        }
    }

    /** Nothing is held between calls; kept for the callers' try/finally. */
    public void release() {
    }
}
