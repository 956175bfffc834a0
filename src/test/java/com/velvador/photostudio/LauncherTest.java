package com.velvador.photostudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.velvador.photostudio.activities.MainActivity;
import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.activities.PhotoJobs;
import com.velvador.photostudio.adapters.groups.TypedContentAdapter.FxDocItemHolder;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.sync.SyncConfigService;
import com.velvador.photostudio.utils.network.StandInServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestPhotoLab.class)
public class LauncherTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    /**
     * The start as a device runs it, once per process: the launcher intent opens the main screen;
     * the config sync it schedules fetches the stand-in's config, which the feed then shows; a tap
     * on a template cell opens the photo chooser with that template.
     */
    @Test
    public void theLauncherIntentOpensTheMainScreenWithTheStandInConfig() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof PhotoLab);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // A cold start has checked no config yet; earlier tests in this JVM may have.
        SyncConfigService.lastCheckedMillis = 0L;
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        PhotoJobs.idle();
        assertFalse(activity.isFinishing());
        assertTrue(activity.getWindow().getDecorView().isShown());

        FxDocItemHolder cell = PhotoJobs.templateCell(activity, server.baseUrl(), 0);
        assertTrue(cell.imageContainer.performClick());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertTrue(NewPhotoChooserActivity.class.isAssignableFrom(Class.forName(next.getComponent().getClassName())));
        TemplateModel template = next.getParcelableExtra(TemplateModel.EXTRA);
        assertEquals(cell.contentId, template.id);
    }
}
