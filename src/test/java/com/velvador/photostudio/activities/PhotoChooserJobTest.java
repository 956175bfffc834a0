package com.velvador.photostudio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.velvador.photostudio.TestPhotoLab;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.client.ImageSearchClient;
import com.velvador.photostudio.adapters.groups.PhotoChooserCameraItemAdapter;
import com.velvador.photostudio.adapters.groups.PhotoChooserImageAdapter;
import com.velvador.photostudio.adapters.groups.PhotoChooserWebImageAdapter;
import com.velvador.photostudio.adapters.viewholders.PhotoChooserViewHolder;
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
import org.robolectric.shadows.ShadowSystemClock;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The photo chooser, opened by the intent that a template tap on the main screen builds
 * (AbsContentListFragment): the gallery shows the photos in the media store and a pick goes on to
 * crop & rotate; the web tab searches the stand-in's images; the camera item hands the camera
 * app's shot to crop & rotate.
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
    public void openChooser() throws ReflectiveOperationException {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
        PhotoJobs.installMediaStore();
        SyncConfigService.fetchConfig(app, null, null);
        // The app builds its search client once per process; each test's stand-in has a new port.
        Field client = ImageSearchClient.class.getDeclaredField("sApiInterface");
        client.setAccessible(true);
        client.set(null, null);
    }

    private void startChooser() throws Exception {
        TemplateModel template = new TemplateModel(101L, "Negative", false, 1, null, false, false,
                server.baseUrl() + "/images/sunset.png", "stub_negative", ProcessingModel.ApiType.AVATAR.getId(), 0,
                false, null, 1, null, null, 1f, null, 1f, null, null, 1f, null, false, null, null);
        Intent intent = NewPhotoChooserActivity.createForcedCategoryIntent(app, template, null,
                Settings.isCameraPhotoChooser(app, template));
        // A device has been up for a while: the screens' 5-second lock after a launch
        // (BaseActivity.isStateSaved) counts from the clock's start.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        chooser = (NewPhotoChooserActivity) Robolectric.buildActivity(NewPhotoChooserActivity.class, intent).setup().get();
        PhotoJobs.idleUntil("the gallery pager", () -> chooser.findPagerFragment() != null
                && chooser.findPagerFragment().getPageAdapter() != null);
    }

    @Test
    public void theGalleryShowsTheTwoPhotosAndAPickOpensTheCropScreen() throws Exception {
        PhotoJobs.putPhoto(app, "one.png", 64, 48, Color.RED, Color.RED, Color.GREEN, Color.GREEN);
        Uri second = PhotoJobs.putPhoto(app, "two.png", 64, 48, Color.BLUE, Color.BLUE, Color.WHITE, Color.WHITE);
        startChooser();
        PhotoChooserPagerFragment pager = chooser.findPagerFragment();
        PhotoChooserImageFragment gallery = PhotoJobs.gallery(pager);
        PhotoJobs.idleUntil("two photos shown in the gallery", () -> {
            if (gallery.groupAdapter == null) return false;
            List<View> photos = PhotoJobs.items(gallery.recyclerView, gallery.groupAdapter, PhotoChooserImageAdapter.class);
            return photos.size() == 2 && photos.stream().allMatch(v -> ((PhotoChooserViewHolder) gallery.recyclerView
                    .getChildViewHolder(v)).icon.getDrawable() instanceof BitmapDrawable);
        });
        PhotoJobs.screenshot(chooser, "chooser");

        // Newest first: the second photo leads.
        PhotoJobs.items(gallery.recyclerView, gallery.groupAdapter, PhotoChooserImageAdapter.class).get(0).performClick();
        Intent crop = PhotoJobs.startedBy(chooser);
        assertNotNull(crop);
        assertTrue(crop.getComponent().getClassName().contains("CropNRotateActivity"));
        CropNRotateModel[] models = (CropNRotateModel[]) crop.getParcelableArrayExtra(CropNRotateModel.TAG);
        assertEquals(1, models.length);
        assertEquals(second, models[0].uriPair.source.uri);
    }

    @Test
    public void theWebTabSearchesTheStandInsImages() throws Exception {
        startChooser();
        PhotoChooserPagerFragment pager = chooser.findPagerFragment();
        PhotoChooserWebFragment web = null;
        for (int i = 0; web == null && i < pager.getPageAdapter().getCount(); i++) {
            pager.getViewPager().setCurrentItem(i);
            PhotoJobs.idleUntil("the tab", () -> true);
            if (pager.getPageAdapter().getFragment(i) instanceof PhotoChooserWebFragment) {
                web = (PhotoChooserWebFragment) pager.getPageAdapter().getFragment(i);
            }
        }
        assertNotNull(web);
        assertEquals("[cat, dog]", search(web, "animal"));
        assertEquals("[flower, sunset, mountain]", search(web, "nature"));
        PhotoJobs.screenshot(chooser, "web");

        // Typing clears the results; a blank query is not searched, so none come back.
        web.searchEditText.setText("   ");
        web.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        long later = System.currentTimeMillis() + 1000;
        PhotoJobs.idleUntil("a second", () -> System.currentTimeMillis() > later);
        assertEquals("", web.mQuery);
        assertEquals("[]", shown(web));
    }

    @Test
    public void theCameraItemHandsTheCameraAppsShotToTheCropScreen() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        startChooser();
        PhotoChooserImageFragment gallery = PhotoJobs.gallery(chooser.findPagerFragment());
        PhotoJobs.idleUntil("the camera item", () -> gallery.groupAdapter != null
                && !PhotoJobs.items(gallery.recyclerView, gallery.groupAdapter, PhotoChooserCameraItemAdapter.class).isEmpty());
        PhotoJobs.items(gallery.recyclerView, gallery.groupAdapter, PhotoChooserCameraItemAdapter.class).get(0).performClick();

        // The screen was not started on its own camera (the template is no camera chooser), so
        // the device's camera app takes the shot: the test answers as that app does, writing the
        // photo where the intent says and returning OK. A shot from the camera app needs no face.
        Intent capture = PhotoJobs.startedBy(chooser);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.CYAN);
        try (OutputStream out = app.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(chooser).receiveResult(capture, Activity.RESULT_OK, null);

        Intent crop = PhotoJobs.startedBy(chooser);
        assertTrue(crop.getComponent().getClassName().contains("CropNRotateActivity"));
        CropNRotateModel[] models = (CropNRotateModel[]) crop.getParcelableArrayExtra(CropNRotateModel.TAG);
        assertEquals(1, models.length);
        // The camera app wrote the shot to the app's temporary file: it is moved to DCIM/PhotoLab.
        try (Cursor row = app.getContentResolver().query(models[0].uriPair.source.uri,
                new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, MediaStore.MediaColumns.IS_PENDING + "=0", null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(Environment.DIRECTORY_DCIM + "/PhotoLab", row.getString(0));
        }
        assertFalse(chooser.findPagerFragment().mCameraFile.exists());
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
