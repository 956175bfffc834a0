package com.velvador.photostudio.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velvador.photostudio.TestPhotoLab;
import com.velvador.photostudio.models.CropNRotateBase;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.models.ProcessingModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.utils.network.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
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
            Activity result = PhotoJobs.processToResult(cropIntent, 0xFF000000 | ~color);
            PhotoJobs.screenshot(result, "result" + i);
        }
    }
}
