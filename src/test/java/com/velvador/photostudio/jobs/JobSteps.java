package com.velvador.photostudio.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velvador.photo.opeapi.ImageProcessModel;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.AnalyticsInfo;
import com.velvador.photostudio.models.CropNRotateBase;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.models.ProcessingModel;
import com.velvador.photostudio.models.SizedImageUri;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.services.CacheAndUpload;
import com.velvador.photostudio.services.processing.ProcessorState;
import com.velvador.photostudio.utils.CoroutineOrThread;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Steps the job tests share: a photo, a processed result, waiting on the main looper, a screenshot. */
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

    /** A template of the stand-in's config, by id and legacy id. */
    static TemplateModel template(long id, String legacyId, int version) {
        return new TemplateModel(id, "{\"en\":\"" + legacyId + "\"}", false, 1, null, false, false, null, legacyId,
                ProcessingModel.ApiType.DEFAULT.getId(), 0, false, null, version, null, null, 1f, null, 1f,
                null, null, 1f, null, false, null, null);
    }

    /** The photo uploaded and processed with the template, as the app's processor does it. */
    static ProcessingResultEvent process(Context context, TemplateModel template) throws Exception {
        return Executors.newSingleThreadExecutor().submit(() -> processHere(context, template)).get();
    }

    private static ProcessingResultEvent processHere(Context context, TemplateModel template) throws Exception {
        Uri source = photo(context);
        SizedImageUri uploaded = CacheAndUpload.uploadFile(context, null, source, null, null);
        CropNRotateModel crop = new CropNRotateModel(
                new ImageUriPair(new SizedImageUri(source, null), null, uploaded, null), new CropNRotateBase());
        ProcessorState state = new ProcessorState(context, 1d,
                new ImageProcessModel[]{crop.toImageProcessModel()}, null, template, null,
                AnalyticsInfo.create(template, AnalyticsEvent.ProcessingType.Template),
                new CropNRotateModel[]{crop}, null, 3, 0, false, null, null, false, 0,
                new CoroutineOrThread());
        state.processUntilReady();
        return state.runProcessing();
    }

    /** The activity that the intent names, created and resumed as Android would start it. */
    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void waitFor(BooleanSupplier condition) {
        long end = SystemClock.uptimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (SystemClock.uptimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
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
