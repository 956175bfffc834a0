package com.velvador.photostudio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.velvador.photostudio.TestPhotoLab;
import com.velvador.photostudio.activities.PhotoJobs;
import com.velvador.photostudio.activities.EditMaskActivity;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.fragments.EditMaskFragment;
import com.velvador.photostudio.models.ResultInfo;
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

/**
 * Edit mask: a result whose template asks for masks (the stand-in's "Cutout", version 4) opens the
 * editor as ResultActivity opens it; the user draws and erases on the mask and applies; the edited
 * mask is uploaded, the result processed again, and its ResultInfo handed back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPhotoLab.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditMaskJobTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void drawnMaskIsAppliedAndTheNewResultHandedBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TemplateModel template = PhotoJobs.template(105, "stub_cutout", 4);
        ProcessingResultEvent result = JobSteps.process(app, template);
        EditMaskActivity activity = (EditMaskActivity) PhotoJobs.open(EditMaskActivity.newIntent(app, result, template, null, null));
        EditMaskFragment editor = (EditMaskFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        PhotoJobs.idleUntil("the mask editor", () -> editor.mLockFrame.getVisibility() != android.view.View.VISIBLE);
        PhotoJobs.screenshot(activity, "edit_mask");

        JobSteps.drag(editor.mCollageView, 0.2f, 0.3f, 0.8f, 0.7f);
        activity.findViewById(R.id.ic_eraser).performClick();
        JobSteps.drag(editor.mCollageView, 0.5f, 0.2f, 0.5f, 0.8f);
        assertTrue(editor.hasPaintedMasks());
        activity.findViewById(R.id.save).performClick();
        PhotoJobs.idleUntil("the applied mask", () -> activity.findViewById(R.id.fab) != null && activity.findViewById(R.id.fab).isShown());
        PhotoJobs.screenshot(activity, "edit_mask_result");
        activity.findViewById(R.id.fab).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        ResultInfo info = data.getParcelableExtra(ResultInfo.EXTRA);
        ProcessingResultEvent edited = info.getLastResultEvent();
        assertNotNull(edited);
        assertNotEquals(result.remoteUri, edited.remoteUri);
        assertTrue(edited.remoteUri.toString().startsWith(server.baseUrl() + "/result/"));
    }
}
