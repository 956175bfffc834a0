package com.velvador.photostudio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.camera.CameraFragment;
import com.velvador.photo.opeapi.exceptions.NoFace;
import com.velvador.photostudio.TestPhotoLab;
import com.velvador.photostudio.activities.CropNRotateActivity;
import com.velvador.photostudio.activities.NeuroPortraitLayoutActivity;
import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.activities.PhotoJobs;
import com.velvador.photostudio.activities.PortraitCameraActivity;
import com.velvador.photostudio.activities.PostprocessingActivity;
import com.velvador.photostudio.adapters.groups.PhotoChooserCameraItemAdapter;
import com.velvador.photostudio.adapters.groups.PhotoChooserImageAdapter;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.fragments.CropNRotateFragment;
import com.velvador.photostudio.fragments.NeuroPortraitPreviewFragment;
import com.velvador.photostudio.fragments.PhotoChooserImageFragment;
import com.velvador.photostudio.fragments.PostprocessingListFragment;
import com.velvador.photostudio.fragments.ResultFragment;
import com.velvador.photostudio.models.neuroport.NeuroLayoutResourcesState;
import com.velvador.photostudio.models.neuroport.NeuroLayoutsViewModel;
import com.velvador.photostudio.models.neuroport.NeuroPortraitHelper;
import com.velvador.photostudio.sync.SyncConfigService;
import com.velvador.photostudio.utils.ErrorHandler;
import com.velvador.photostudio.utils.MediaStoreHelper;
import com.velvador.photostudio.utils.network.StandInServerRule;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.controls.CollageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Neuro portrait as the deep link and the banner start it: the chooser for the stand-in's one style
 * (version 4), a gallery photo, crop (behind the licence check), the preview and 👍, the style, then
 * the other layout, whose result the stand-in processes from the photo and the screen shows. The
 * style and the layout's combo each invert the colours, so the picture has the photo's colour.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPhotoLab.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NeuroPortraitJobTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    private static final int PHOTO = 0xFFE0C040;

    @Test
    public void fromTheEntryAStyleAndALayoutShowTheResultOfThePhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhotoJobs.installMediaStore();
        assertNull(SyncConfigService.fetchConfig(app, null, null).first);
        PhotoJobs.putPhoto(app, "portrait.png", 64, 48, PHOTO, PHOTO, PHOTO, PHOTO);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));

        NewPhotoChooserActivity chooser = (NewPhotoChooserActivity) PhotoJobs.open(
                NeuroPortraitHelper.builtPhotoChooserIntent(app, false));
        PhotoJobs.idleUntil("the gallery pager", () -> chooser.findPagerFragment() != null
                && chooser.findPagerFragment().getPageAdapter() != null);
        PhotoChooserImageFragment gallery = PhotoJobs.gallery(chooser.findPagerFragment());
        PhotoJobs.idleUntil("the photo in the gallery", () -> gallery.groupAdapter != null
                && PhotoJobs.items(gallery.recyclerView, gallery.groupAdapter, PhotoChooserImageAdapter.class).size() == 1);
        PhotoJobs.screenshot(chooser, "neuro_chooser");
        PhotoJobs.items(gallery.recyclerView, gallery.groupAdapter, PhotoChooserImageAdapter.class).get(0).performClick();

        CropNRotateActivity crop = (CropNRotateActivity) PhotoJobs.open(PhotoJobs.startedBy(chooser));
        CropNRotateFragment cropFragment = (CropNRotateFragment) crop.getSupportFragmentManager()
                .findFragmentByTag(CropNRotateFragment.logTag);
        PhotoJobs.idleUntil("the photo in the crop view", () -> cropFragment.cropView.isReady());
        PhotoJobs.screenshot(crop, "neuro_crop");
        // What the licence check's licensed answer runs (the licence stand-in refuses).
        CropNRotateFragment.startCropProcessing(cropFragment);

        FragmentActivity result = (FragmentActivity) PhotoJobs.open(PhotoJobs.startedBy(crop));
        NeuroPortraitPreviewFragment[] preview = new NeuroPortraitPreviewFragment[1];
        PhotoJobs.idleUntil("the preview", () -> (preview[0] = (NeuroPortraitPreviewFragment) result
                .getSupportFragmentManager().findFragmentByTag(ResultFragment.logTag)) != null
                && preview[0].resultImage != null && preview[0].resultImage.getDrawable() != null);
        PhotoJobs.screenshot(result, "neuro_preview");
        preview[0].getView().findViewById(android.R.id.button1).performClick();

        PostprocessingActivity styles = (PostprocessingActivity) PhotoJobs.open(PhotoJobs.startedBy(result));
        PostprocessingListFragment list = styles.mListFragment;
        PhotoJobs.idleUntil("the style", () -> list.effectsList != null && list.effectsList.getChildCount() == 1
                && ((ImageView) list.effectsList.getChildAt(0).findViewById(android.R.id.icon)).getDrawable() != null);
        list.effectsList.getChildAt(0).performClick();
        View next = styles.findViewById(R.id.fab);
        PhotoJobs.idleUntil("the styled photo", () -> !styles.mResultInfo.isInProgress() && next.isShown());
        PhotoJobs.screenshot(styles, "neuro_styles");
        next.performClick();

        NeuroPortraitLayoutActivity layouts = (NeuroPortraitLayoutActivity) PhotoJobs.open(PhotoJobs.startedBy(styles));
        NeuroLayoutsViewModel model = layouts.layoutsViewModel;
        CollageView picture = layouts.findViewById(R.id.collageView);
        RecyclerView layoutList = layouts.findViewById(R.id.bottom_fragment_container).findViewById(android.R.id.list);
        PhotoJobs.idleUntil("the two layouts and the picture", () -> layoutList.getChildCount() == 2 && picture.getImageDrawable() != null);
        Drawable firstLayout = picture.getImageDrawable();
        layoutList.getChildAt(1).performClick();
        assertEquals(32, model.getCurrentLayout().getValue().id);
        PhotoJobs.idleUntil("the layout's processing", () -> model.getCurrentState().getValue().status != NeuroLayoutResourcesState.Status.PROCESS);
        NeuroLayoutResourcesState state = model.getCurrentState().getValue();
        assertEquals(String.valueOf(state.error), NeuroLayoutResourcesState.Status.OK, state.status);
        ProcessingResultEvent layoutResult = state.result.getResultPostprocessing();
        assertTrue(layoutResult.remoteUri.toString().startsWith(server.baseUrl() + "/result/"));
        PhotoJobs.idleUntil("the layout's result picture", () -> layoutResult.localUri.equals(picture.getImageUri())
                && picture.isShown() && picture.getImageDrawable() != firstLayout
                && PhotoJobs.near(PHOTO, PhotoJobs.centre(picture)));
        PhotoJobs.screenshot(layouts, "neuro_portrait");
    }

    /**
     * The neuro chooser's camera item opens the app's own camera. The host has no camera, so
     * CameraX binds none and the shutter stays off; the shot goes in where the capture callback
     * hands on the file that the shutter writes. A camera shot must show a face (Android's face
     * detector, which finds none here): the app deletes it, says so and stays on the camera.
     */
    @Test
    public void theCameraItemOpensThePortraitCameraAndAFacelessShotIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PhotoJobs.installMediaStore();
        assertNull(SyncConfigService.fetchConfig(app, null, null).first);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));

        NewPhotoChooserActivity chooser = PhotoJobs.open(
                NeuroPortraitHelper.builtPhotoChooserIntent(app, false));
        PhotoJobs.idleUntil("the gallery pager", () -> chooser.findPagerFragment() != null
                && chooser.findPagerFragment().getPageAdapter() != null);
        PhotoChooserImageFragment gallery = PhotoJobs.gallery(chooser.findPagerFragment());
        PhotoJobs.idleUntil("the camera item", () -> gallery.groupAdapter != null
                && !PhotoJobs.items(gallery.recyclerView, gallery.groupAdapter, PhotoChooserCameraItemAdapter.class).isEmpty());
        PhotoJobs.items(gallery.recyclerView, gallery.groupAdapter, PhotoChooserCameraItemAdapter.class).get(0).performClick();

        PortraitCameraActivity camera = PhotoJobs.open(PhotoJobs.startedBy(chooser));
        CameraFragment cameraFragment = (CameraFragment) camera.getSupportFragmentManager().findFragmentByTag(CameraFragment.TAG);
        PhotoJobs.idleUntil("the camera provider", () -> cameraFragment.getCameraProvider() != null);
        PhotoJobs.screenshot(camera, "portrait_camera");
        assertFalse(cameraFragment.getShutterButton().isEnabled());

        File shot = MediaStoreHelper.INSTANCE.createPhotoFile(app);
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(PHOTO);
        try (OutputStream out = new FileOutputStream(shot)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShadowToast.reset();
        camera.onPhotoCaptured(Uri.fromFile(shot), false);
        PhotoJobs.idleUntil("the no-face message", () -> ShadowToast.getLatestToast() != null);
        assertEquals(ErrorHandler.getErrorText(app, new NoFace(), false), ShadowToast.getTextOfLatestToast());
        assertFalse(shot.exists());
        assertNull(shadowOf(camera).getNextStartedActivity());
        assertFalse(camera.isFinishing());
    }
}
