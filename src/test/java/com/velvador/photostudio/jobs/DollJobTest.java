package com.velvador.photostudio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.TestPhotoLab;
import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.activities.PhotoJobs;
import com.velvador.photostudio.adapters.groups.PhotoChooserImageAdapter;
import com.velvador.photostudio.browse.BrowseTest;
import com.velvador.photostudio.browse.ScreenTabsTest;
import com.velvador.photostudio.doll.DollActivity;
import com.velvador.photostudio.doll.DollLayoutResources;
import com.velvador.photostudio.doll.DollResourcesState;
import com.velvador.photostudio.doll.DollViewModel;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.fragments.PhotoChooserImageFragment;
import com.velvador.photostudio.utils.network.StandInServerRule;
import com.velvador.photostudiopro.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Doll: the web tab's doll link opens the chooser for the doll of the stand-in's config (two
 * styles); a gallery photo goes through crop (behind its licence check) to the doll screen; the
 * first style's doll is processed, the user picks the other style and sees its doll, processed
 * from the photo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPhotoLab.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DollJobTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void choosingAStyleShowsItsDollOfThePhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhotoJobs.installMediaStore();
        PhotoJobs.putPhoto(app, "photo.png", 40, 30, 0xFFE0D0C0, 0xFF203040, 0xFFE0D0C0, 0xFF203040);
        // No main-screen entry leads to the doll: the web tab's page links to it.
        Activity tab = BrowseTest.openFromDrawer(BrowseTest.startMain(), "Web", "MainTabActivity");
        ScreenTabsTest.tapPageLink(tab, server.baseUrl() + "/pages/web.html?", "doll");
        // A device has been up for a while: the chooser locks navigation for 5 s after the clock's start.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        NewPhotoChooserActivity chooser = (NewPhotoChooserActivity) BrowseTest.awaitStarted(tab, "NewPhotoChooserActivity");
        PhotoJobs.idleUntil("the gallery pager", () -> chooser.findPagerFragment() != null
                && chooser.findPagerFragment().getPageAdapter() != null);
        PhotoChooserImageFragment gallery = PhotoJobs.gallery(chooser.findPagerFragment());
        PhotoJobs.idleUntil("the photo in the gallery", () -> gallery.groupAdapter != null
                && PhotoJobs.items(gallery.recyclerView, gallery.groupAdapter, PhotoChooserImageAdapter.class).size() == 1);
        PhotoJobs.items(gallery.recyclerView, gallery.groupAdapter, PhotoChooserImageAdapter.class).get(0).performClick();
        DollActivity activity = (DollActivity) PhotoJobs.openResult(PhotoJobs.startedBy(chooser));
        DollViewModel model = activity.viewModel;
        ProcessingResultEvent first = awaitDoll(model);
        assertEquals(1, model.getSelectedStyle().id);

        // The layouts screen, with the style list, replaces the processing screen once the doll shows.
        PhotoJobs.idleUntil("the style list", () -> activity.findViewById(R.id.doll_style_list) != null);
        RecyclerView styles = activity.findViewById(R.id.doll_style_list).findViewById(android.R.id.list);
        PhotoJobs.idleUntil("the two styles", () -> styles.getChildCount() == 2);
        styles.getChildAt(1).performClick();
        assertEquals(2, model.getSelectedStyle().id);
        ProcessingResultEvent second = awaitDoll(model);
        PhotoJobs.screenshot(activity, "doll");

        assertNotEquals(first.remoteUri, second.remoteUri);
        assertTrue(second.remoteUri.toString().startsWith(server.baseUrl() + "/result/"));
        // Style and layout each invert the colours in the stand-in, so the doll shows the photo's own.
        Bitmap doll = BitmapFactory.decodeFile(second.localUri.getPath());
        // The crop, left as it opened, keeps the whole photo.
        assertEquals("40x30", doll.getWidth() + "x" + doll.getHeight());
        assertTrue(Color.red(doll.getPixel(5, 15)) > 0xC0);
        assertTrue(Color.red(doll.getPixel(35, 15)) < 0x40);
    }

    private static ProcessingResultEvent awaitDoll(DollViewModel model) {
        PhotoJobs.idleUntil("the doll", () -> model.layoutState.getValue() != null
                && model.layoutState.getValue().status == DollResourcesState.Status.OK);
        DollLayoutResources layout = model.layoutState.getValue().data;
        return layout.event;
    }
}
