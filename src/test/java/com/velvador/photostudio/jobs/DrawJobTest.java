package com.velvador.photostudio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.appcompat.app.AlertDialog;

import com.velvador.photostudio.TestPhotoLab;
import com.velvador.photostudio.activities.PhotoJobs;
import com.velvador.photostudio.activities.portrait.ResultDrawActivityPortrait;
import com.velvador.photostudio.activities.portrait.ShareActivityPortrait;
import com.velvador.photostudio.draw.ResultDrawActivity;
import com.velvador.photostudio.draw.ResultDrawFragment;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.utils.network.StandInServerRule;
import com.velvador.photostudiopro.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * Draw: a processed result opens the draw screen as ResultActivity's draw item opens it; a stroke
 * drawn and saved as a picture goes on to the share screen with the saved file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPhotoLab.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawJobTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void drawingIsSavedAndHandedOnToSharing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TemplateModel template = PhotoJobs.template(101, "stub_negative", 1);
        ProcessingResultEvent result = JobSteps.process(app, template);
        Intent intent = new Intent(app, ResultDrawActivityPortrait.class);
        Bundle args = new Bundle();
        args.putParcelable(TemplateModel.EXTRA, template);
        intent.putExtra(CropNRotateModel.TAG, (Parcelable) result.getPendingModels().get(0));
        args.putParcelable(ProcessingResultEvent.className, result);
        intent.putExtras(args);
        ResultDrawActivity draw = (ResultDrawActivity) PhotoJobs.open(intent);
        ResultDrawFragment editor = (ResultDrawFragment) draw.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        PhotoJobs.idleUntil("the result in the painter", () -> editor.mCurrentPainter.bitmap != null);
        JobSteps.drag(draw.findViewById(R.id.collageView), 0.1f, 0.5f, 0.9f, 0.5f);
        assertTrue(editor.mCurrentPainter.hasActions());
        PhotoJobs.screenshot(draw, "draw");
        draw.findViewById(R.id.save).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        Intent share = PhotoJobs.startedBy(draw);
        assertEquals(ShareActivityPortrait.class.getName(), share.getComponent().getClassName());
        ProcessingResultEvent drawn = share.getParcelableExtra(ProcessingResultEvent.className);
        assertEquals("result_draw", share.getStringExtra("from"));
        File saved = new File(drawn.localUri.getPath());
        assertTrue(saved.length() > 0);
        assertFalse(saved.equals(new File(result.localUri.getPath())));
        // The stroke across the middle shows the result; above it the original stays.
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        assertColour(BitmapFactory.decodeFile(result.localUri.getPath()), picture, 0.25f, 0.5f);
        assertColour(BitmapFactory.decodeFile(JobSteps.photo(app).getPath()), picture, 0.25f, 0.1f);
    }

    /** The picture's colour at (x, y), in fractions of its size, is the expected picture's there. */
    private static void assertColour(Bitmap expected, Bitmap picture, float x, float y) {
        int e = expected.getPixel((int) (x * expected.getWidth()), (int) (y * expected.getHeight()));
        int p = picture.getPixel((int) (x * picture.getWidth()), (int) (y * picture.getHeight()));
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(e >> shift & 0xFF, p >> shift & 0xFF, 40);
        }
    }
}
