package com.velvador.photostudio.activities;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.velvador.photostudio.TestPhotoLab;
import com.velvador.photostudio.fragments.CropNRotateFragment;
import com.velvador.photostudio.models.CropNRotateBase;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.models.ProcessingModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.utils.network.StandInServerRule;
import com.velvador.photostudiopro.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Processing as the crop screen starts it (what the licensed answer runs): OpeProcessor uploads the
 * photo and ProcessorState runs the effect on the stand-in server, whose result is the photo with
 * its colours inverted; ResultActivity, opened by the crop screen's own intent, shows it. Two
 * different photos give two different results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPhotoLab.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProcessingJobTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void theResultScreenShowsEachPhotoInverted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PhotoJobs.installMediaStore();
        TemplateModel template = new TemplateModel(101L, "Negative", false, 1, null, false, false, null,
                "stub_negative", ProcessingModel.ApiType.AVATAR.getId(), 0, false, null, 1, null, null, 1f, null,
                1f, null, null, 1f, null, false, null, null);
        int[] colors = {0xFF204080, 0xFFE0C040};
        for (int i = 0; i < colors.length; i++) {
            int color = colors[i];
            Uri photo = PhotoJobs.putPhoto(context, "photo" + i + ".png", 64, 48, color, color, color, color);
            CropNRotateModel[] models = {new CropNRotateModel(new ImageUriPair(photo, null, null, null), new CropNRotateBase())};
            // The intent that the chooser's startCropActivity builds.
            Intent cropIntent = CropNRotateActivity.newIntent(context, 10d + i, template, 1, models);
            Activity crop = Robolectric.buildActivity(CropNRotateActivity.class, cropIntent).setup().get();
            CropNRotateFragment fragment = (CropNRotateFragment) ((CropNRotateActivity) crop).getSupportFragmentManager()
                    .findFragmentByTag(CropNRotateFragment.logTag);
            PhotoJobs.idleUntil("the photo in the crop view", () -> fragment.cropView.c());
            CropNRotateFragment.startCropProcessing(fragment);

            Intent resultIntent = shadowOf(crop).getNextStartedActivity();
            assertNotNull(resultIntent);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> resultClass = (Class<? extends Activity>) Class.forName(resultIntent.getComponent().getClassName());
            Activity result = Robolectric.buildActivity(resultClass, resultIntent).setup().get();
            int inverted = 0xFF000000 | ~color;
            PhotoJobs.idleUntil("the inverted photo on the result screen", () -> {
                View collage = result.findViewById(R.id.collageView);
                return collage != null && collage.getWidth() > 0
                        && PhotoJobs.near(inverted, centre(collage));
            });
            PhotoJobs.screenshot(result, "result" + i);
        }
    }

    private static int centre(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }
}
