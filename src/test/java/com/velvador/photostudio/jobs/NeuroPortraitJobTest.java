package com.velvador.photostudio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.TestPhotoLab;
import com.velvador.photostudio.activities.PhotoJobs;
import com.velvador.photostudio.activities.NeuroPortraitLayoutActivity;
import com.velvador.photostudio.activities.portrait.NeuroPortraitLayoutActivityPortrait;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.models.neuroport.NeuroLayoutResourcesState;
import com.velvador.photostudio.models.neuroport.NeuroLayoutsViewModel;
import com.velvador.photostudio.models.neuroport.NeuroPortraitStyleModel;
import com.velvador.photostudio.sync.SyncConfigService;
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
 * Neuro portrait: with the stand-in's config (one style, two layouts), the photo processed with the
 * first style opens the layouts screen as the style screen opens it; the first layout is processed
 * from it, the user picks the other layout and sees its result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPhotoLab.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NeuroPortraitJobTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void choosingALayoutShowsItsResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertNull(SyncConfigService.fetchConfig(app, null, null).first);
        assertTrue(Settings.isValidNeuroPortrait(app));
        NeuroPortraitStyleModel style = Settings.getNeuroFirstStyleEffect(app);
        ProcessingResultEvent styled = JobSteps.process(app, style);
        // As PostprocessingActivity.finishWithResult opens the layouts for the chosen style.
        Intent intent = new Intent(app, NeuroPortraitLayoutActivityPortrait.class);
        Bundle extras = new Bundle();
        extras.putParcelable(TemplateModel.EXTRA, style);
        extras.putString(Intent.EXTRA_TITLE, style.title);
        extras.putParcelable(ProcessingResultEvent.EXTRA, NeuroPortraitStyleModel.getCleanStyleResultEvent(styled));
        extras.putInt("style_id", (int) style.id);
        intent.putExtras(extras);
        NeuroPortraitLayoutActivity activity = (NeuroPortraitLayoutActivity) JobSteps.open(intent);
        NeuroLayoutsViewModel model = activity.layoutsViewModel;
        ProcessingResultEvent first = awaitLayout(model);
        assertEquals(31, model.getCurrentLayout().getValue().id);

        RecyclerView layouts = activity.findViewById(R.id.bottom_fragment_container).findViewById(android.R.id.list);
        JobSteps.waitFor(() -> layouts.getChildCount() == 2);
        layouts.getChildAt(1).performClick();
        assertEquals(32, model.getCurrentLayout().getValue().id);
        ProcessingResultEvent second = awaitLayout(model);
        PhotoJobs.screenshot(activity, "neuro_portrait");

        assertNotEquals(first.remoteUri, second.remoteUri);
        assertTrue(second.remoteUri.toString().startsWith(server.baseUrl() + "/result/"));
    }

    private static ProcessingResultEvent awaitLayout(NeuroLayoutsViewModel model) {
        JobSteps.waitFor(() -> model.getCurrentState().getValue() != null
                && model.getCurrentState().getValue().status != NeuroLayoutResourcesState.Status.PROCESS);
        NeuroLayoutResourcesState state = model.getCurrentState().getValue();
        assertEquals(String.valueOf(state.error), NeuroLayoutResourcesState.Status.OK, state.status);
        return state.result.getResultPostprocessing();
    }
}
