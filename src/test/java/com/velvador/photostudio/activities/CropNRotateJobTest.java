package com.velvador.photostudio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;

import com.velvador.photostudiopro.R;
import com.velvador.photostudio.TestPhotoLab;
import com.velvador.photostudio.fragments.CropNRotateFragment;
import com.velvador.photostudio.models.ConstructorModel;
import com.velvador.photostudio.models.CropNRotateBase;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.models.ProcessingModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.utils.network.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Crop & rotate as the constructor starts it (for a result): rotate, flip both ways, a square crop,
 * then what the licence check's licensed answer runs. The licence stand-in refuses every check, so
 * the test begins behind it. The cropped file holds the photo turned a quarter anticlockwise
 * (a right turn and both flips), cut square around its middle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPhotoLab.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropNRotateJobTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void rotateFlipBothWaysAndCropGiveTheCroppedFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PhotoJobs.installMediaStore();
        Uri photo = PhotoJobs.putPhoto(context, "wide.png", 200, 100, Color.RED, Color.GREEN, Color.BLUE, Color.WHITE);
        CropNRotateModel[] models = {new CropNRotateModel(new ImageUriPair(photo, null, null, null), new CropNRotateBase())};
        Intent intent = CropNRotateActivity.newIntent(context, 1d, new ConstructorModel(0), 1, models);

        ActivityController<CropNRotateActivity> controller = Robolectric.buildActivity(CropNRotateActivity.class, intent);
        Activity activity = controller.get();
        shadowOf(activity).setCallingActivity(new ComponentName(context, ConstructorActivity.class));
        controller.setup();
        CropNRotateFragment fragment = (CropNRotateFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(CropNRotateFragment.logTag);
        PhotoJobs.idleUntil("the photo in the crop view", () -> fragment.cropView.isReady());

        activity.findViewById(R.id.rotate_right).performClick();
        activity.findViewById(R.id.flip_horizontal).performClick();
        activity.findViewById(R.id.flip_vertical).performClick();
        activity.findViewById(R.id.asp2).performClick();
        PhotoJobs.screenshot(activity, "crop");
        CropNRotateFragment.startCropProcessing(fragment);
        PhotoJobs.idleUntil("the crop handed back", activity::isFinishing);

        Intent result = shadowOf(activity).getResultIntent();
        Uri cropped = result.getParcelableExtra(ConstructorModel.EXTRA_CROPPED_ORIGINAL);
        assertNotNull(cropped);
        Bitmap bitmap = BitmapFactory.decodeFile(cropped.getPath());
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        assertEquals(w, h);
        assertTrue(PhotoJobs.near(Color.GREEN, bitmap.getPixel(w / 4, h / 4)));
        assertTrue(PhotoJobs.near(Color.WHITE, bitmap.getPixel(3 * w / 4, h / 4)));
        assertTrue(PhotoJobs.near(Color.RED, bitmap.getPixel(w / 4, 3 * h / 4)));
        assertTrue(PhotoJobs.near(Color.BLUE, bitmap.getPixel(3 * w / 4, 3 * h / 4)));

        // The same photo again while that screen lives, as after going back and picking it again:
        // Glide hands the new crop view its bitmap from memory before the view has its size. A
        // new pick starts from the fitted photo, its whole height at the closest aspect, 4:3; a
        // stored crop (the left half's middle) is kept.
        bitmap = cropAgain(context, photo, new CropNRotateBase());
        assertEquals(100, bitmap.getHeight());
        assertEquals(133, bitmap.getWidth(), 1);
        CropNRotateBase stored = new CropNRotateBase();
        stored.cropRect = new RectF(0f, 0.125f, 0.5f, 0.875f);
        bitmap = cropAgain(context, photo, stored);
        assertEquals(100, bitmap.getWidth());
        assertTrue(PhotoJobs.near(Color.RED, bitmap.getPixel(50, 10)));
        assertTrue(PhotoJobs.near(Color.BLUE, bitmap.getPixel(50, bitmap.getHeight() - 10)));
    }

    /** Opens the constructor's crop screen for the photo with the given crop and returns the file it hands back. */
    private static Bitmap cropAgain(Context context, Uri photo, CropNRotateBase crop) {
        CropNRotateModel[] models = {new CropNRotateModel(new ImageUriPair(photo, null, null, null), crop)};
        ActivityController<CropNRotateActivity> controller = Robolectric.buildActivity(CropNRotateActivity.class,
                CropNRotateActivity.newIntent(context, 1d, new ConstructorModel(0), 1, models));
        shadowOf(controller.get()).setCallingActivity(new ComponentName(context, ConstructorActivity.class));
        controller.setup();
        CropNRotateFragment fragment = (CropNRotateFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag(CropNRotateFragment.logTag);
        PhotoJobs.idleUntil("the photo in the crop view", () -> fragment.cropView.isReady());
        CropNRotateFragment.startCropProcessing(fragment);
        PhotoJobs.idleUntil("the crop handed back", controller.get()::isFinishing);
        Uri cropped = shadowOf(controller.get()).getResultIntent().getParcelableExtra(ConstructorModel.EXTRA_CROPPED_ORIGINAL);
        return BitmapFactory.decodeFile(cropped.getPath());
    }

    /**
     * The same edits for an effect (the crop screen as the chooser opens it): the upload goes with
     * its crop, rotation and flip to the processing server, whose result is that cut of the photo
     * with its colours inverted.
     */
    @Test
    public void rotateFlipBothWaysAndCropReachTheEffectsResult() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PhotoJobs.installMediaStore();
        Uri photo = PhotoJobs.putPhoto(context, "wide.png", 200, 100, Color.RED, Color.GREEN, Color.BLUE, Color.WHITE);
        TemplateModel template = new TemplateModel(101L, "Negative", false, 1, new float[][]{{0f, 1f}}, false, false,
                null, "stub_negative", ProcessingModel.ApiType.AVATAR.getId(), 0, false, null, 1, null, null, 1f, null,
                1f, null, null, 1f, null, false, null, null);
        ResultActivity result = (ResultActivity) PhotoJobs.openResult(PhotoJobs.cropIntent(context, template, photo),
                R.id.rotate_right, R.id.flip_horizontal, R.id.flip_vertical, R.id.asp2);
        PhotoJobs.idleUntil("the result", () -> result.mResultEvent != null);
        PhotoJobs.screenshot(result, "crop_result");

        Bitmap bitmap = BitmapFactory.decodeFile(result.mResultEvent.localUri.getPath());
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        assertEquals(w, h);
        assertTrue(PhotoJobs.near(~Color.GREEN, bitmap.getPixel(w / 4, h / 4)));
        assertTrue(PhotoJobs.near(~Color.WHITE, bitmap.getPixel(3 * w / 4, h / 4)));
        assertTrue(PhotoJobs.near(~Color.RED, bitmap.getPixel(w / 4, 3 * h / 4)));
        assertTrue(PhotoJobs.near(~Color.BLUE, bitmap.getPixel(3 * w / 4, 3 * h / 4)));
    }
}
