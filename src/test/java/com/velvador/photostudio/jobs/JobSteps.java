package com.velvador.photostudio.jobs;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velvador.photostudio.activities.PhotoJobs;
import com.velvador.photostudio.activities.ResultActivity;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.TemplateModel;

import java.io.File;
import java.io.FileOutputStream;

/** Steps the job tests share: a photo, a processed result, a finger's drag. */
final class JobSteps {
    private JobSteps() {
    }

    /** A 40x30 photo: a bright left half and a dark right half. */
    static Uri photo(Context context) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF203040);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 30; y++) {
                bitmap.setPixel(x, y, 0xFFE0D0C0);
            }
        }
        File file = new File(context.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The photo processed with the template, as the crop screen hands it to the result screen. */
    static ProcessingResultEvent process(Context context, TemplateModel template) throws Exception {
        ResultActivity result = (ResultActivity) PhotoJobs.openResult(PhotoJobs.cropIntent(context, template, photo(context)));
        PhotoJobs.idleUntil("the result", () -> result.mResultEvent != null);
        return result.mResultEvent;
    }

    /** A finger drawn across the view, from (x0, y0) to (x1, y1) in view fractions. */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        float w = view.getWidth(), h = view.getHeight();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0 * w, y0 * h, 0));
        for (int i = 1; i <= 8; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE,
                    (x0 + (x1 - x0) * i / 8) * w, (y0 + (y1 - y0) * i / 8) * h, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x1 * w, y1 * h, 0));
    }
}
