package com.velvador.photostudio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.TestPhotoLab;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.groups.PhotoChooserImageAdapter;
import com.velvador.photostudio.adapters.groups.PhotoChooserWebImageAdapter;
import com.velvador.photostudio.fragments.PhotoChooserImageFragment;
import com.velvador.photostudio.fragments.PhotoChooserPagerFragment;
import com.velvador.photostudio.fragments.PhotoChooserWebFragment;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ProcessingModel;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.sync.SyncConfigService;
import com.velvador.photostudio.utils.network.StandInServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo chooser, opened by the intent that a template tap on the main screen builds
 * (AbsContentListFragment): the gallery shows the photos in the media store and a pick goes on to
 * crop & rotate; the web tab searches the stand-in's images.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPhotoLab.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoChooserJobTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    private Application app;
    private NewPhotoChooserActivity chooser;

    @Before
    public void openChooser() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
        PhotoJobs.installMediaStore();
        SyncConfigService.fetchConfig(app, null, null);
    }

    private void startChooser() {
        TemplateModel template = new TemplateModel(101L, "Negative", false, 1, null, false, false,
                server.baseUrl() + "/images/sunset.png", "stub_negative", ProcessingModel.ApiType.AVATAR.getId(), 0,
                false, null, 1, null, null, 1f, null, 1f, null, null, 1f, null, false, null, null);
        Intent intent = NewPhotoChooserActivity.createForcedCategoryIntent(app, template, null,
                Settings.isCameraPhotoChooser(app, template));
        chooser = (NewPhotoChooserActivity) Robolectric.buildActivity(NewPhotoChooserActivity.class, intent).setup().get();
    }

    /** The item views of the given kind that the list shows. */
    private static List<View> items(RecyclerView list, GroupRecyclerViewAdapter adapter, Class<?> kind) {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            int position = list.getChildViewHolder(child).getBindingAdapterPosition();
            GroupRecyclerViewAdapter.PositionInfo info = position < 0 ? null : adapter.findPositionInfo(position);
            if (info != null && kind.isInstance(info.adapter)) views.add(child);
        }
        return views;
    }

    @Test
    public void theGalleryShowsTheTwoPhotosAndAPickOpensTheCropScreen() throws Exception {
        Uri first = PhotoJobs.putPhoto(app, "one.png", 64, 48, Color.RED, Color.RED, Color.GREEN, Color.GREEN);
        Uri second = PhotoJobs.putPhoto(app, "two.png", 64, 48, Color.BLUE, Color.BLUE, Color.WHITE, Color.WHITE);
        startChooser();
        PhotoChooserPagerFragment pager = chooser.findPagerFragment();
        PhotoChooserImageFragment gallery = (PhotoChooserImageFragment) pager.pageAdapter.getFragment(pager.viewPager.getCurrentItem());
        PhotoJobs.idleUntil("two photos in the gallery", () -> gallery.groupAdapter != null
                && items(gallery.recyclerView, gallery.groupAdapter, PhotoChooserImageAdapter.class).size() == 2);
        PhotoJobs.screenshot(chooser, "chooser");

        // Newest first: the second photo leads.
        items(gallery.recyclerView, gallery.groupAdapter, PhotoChooserImageAdapter.class).get(0).performClick();
        Intent crop = null;
        for (long end = System.currentTimeMillis() + 30_000; crop == null && System.currentTimeMillis() < end; ) {
            PhotoJobs.idleUntil("a moment", () -> true);
            Thread.sleep(50);
            crop = shadowOf(chooser).getNextStartedActivity();
        }
        assertNotNull(crop);
        assertTrue(crop.getComponent().getClassName().contains("CropNRotateActivity"));
        CropNRotateModel[] models = (CropNRotateModel[]) crop.getParcelableArrayExtra(CropNRotateModel.TAG);
        assertEquals(1, models.length);
        assertEquals(second, models[0].uriPair.source.uri);
        assertTrue(first != null);
    }

    @Test
    public void theWebTabSearchesTheStandInsImages() throws Exception {
        startChooser();
        PhotoChooserPagerFragment pager = chooser.findPagerFragment();
        PhotoChooserWebFragment web = null;
        for (int i = 0; web == null && i < pager.pageAdapter.getCount(); i++) {
            pager.tabLayout.getTabAt(i).view.performClick();
            PhotoJobs.idleUntil("the tab", () -> true);
            if (pager.pageAdapter.getFragment(i) instanceof PhotoChooserWebFragment) {
                web = (PhotoChooserWebFragment) pager.pageAdapter.getFragment(i);
            }
        }
        assertNotNull(web);
        assertEquals("[cat, dog]", search(web, "animal"));
        assertEquals("[flower, sunset, mountain]", search(web, "nature"));
        PhotoJobs.screenshot(chooser, "web");

        // A blank query is not searched: the last results stay.
        web.searchEditText.setText("   ");
        web.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        PhotoJobs.idleUntil("the blank query", () -> true);
        assertEquals("nature", web.mQuery);
        assertEquals("[flower, sunset, mountain]", shown(web));
    }

    /** Searches as the keyboard's search key does, and gives the names of the images shown. */
    private static String search(PhotoChooserWebFragment web, String query) throws Exception {
        web.searchEditText.setText(query);
        web.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        PhotoJobs.idleUntil("results for " + query, () -> query.equals(web.mQuery) && !shown(web).equals("[]")
                && !web.searchProgressBar.isShown());
        return shown(web);
    }

    private static String shown(PhotoChooserWebFragment web) {
        List<String> names = new ArrayList<>();
        if (web.adapter != null) {
            for (GroupAdapter group : web.adapter.adapters) {
                if (!(group instanceof PhotoChooserWebImageAdapter)) continue;
                PhotoChooserWebImageAdapter images = (PhotoChooserWebImageAdapter) group;
                for (int i = 0; i < images.getItemCount(); i++) {
                    String url = images.getItem(i).contentUrl;
                    names.add(url.substring(url.lastIndexOf('/') + 1, url.lastIndexOf('.')));
                }
            }
        }
        return names.toString();
    }
}
