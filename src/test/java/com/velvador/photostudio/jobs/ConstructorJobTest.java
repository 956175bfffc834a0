package com.velvador.photostudio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.TestPhotoLab;
import com.velvador.photostudio.activities.PhotoJobs;
import com.velvador.photostudio.activities.ConstructorActivity;
import com.velvador.photostudio.activities.CropNRotateActivity;
import com.velvador.photostudio.activities.MainActivity;
import com.velvador.photostudio.adapters.groups.PhotoChooserImageAdapter;
import com.velvador.photostudio.browse.BrowseTest;
import com.velvador.photostudio.fragments.ConstructorPhotoChooserFragment;
import com.velvador.photostudio.fragments.CropNRotateFragment;
import com.velvador.photostudio.fragments.PhotoChooserImageFragment;
import com.velvador.photostudio.activities.PostprocessingActivity;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.ConstructorModel;
import com.velvador.photostudio.sync.SyncConfigService;
import com.velvador.photostudio.utils.network.StandInServerRule;
import com.velvador.stickers.editor.Popups;
import com.velvador.photostudiopro.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * Constructor: a photo sent from another app opens the constructor on the effect picker; the feed's
 * create button opens it on its photo chooser, and after a gallery photo is cropped the user adds two
 * effects of the stand-in's construct tab, each processed by the stand-in, and the constructor shows
 * the combined result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPhotoLab.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConstructorJobTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    @Test
    public void aPhotoSharedFromAnotherAppOpensTheConstructorOnTheEffectPicker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertNull(SyncConfigService.fetchConfig(app, null, null).first);
        // A device has been up for a while: BaseActivity.isStateSaved holds for 5 s after boot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Another app's share, which the system resolves by the manifest's filters.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(Intent.EXTRA_STREAM, JobSteps.photo(app));
        PhotoJobs.open(send.setClassName(app, app.getPackageManager().resolveActivity(send, 0).activityInfo.name));
        Intent[] started = new Intent[1];
        PhotoJobs.idleUntil("the constructor started", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().contains("Constructor"));
        ConstructorActivity constructor = (ConstructorActivity) PhotoJobs.open(started[0]);
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        PhotoJobs.idleUntil("the effect picker", () -> (request[0] = shadowOf(constructor).getNextStartedActivityForResult()) != null);
        assertTrue(request[0].intent.getComponent().getClassName().contains("Postprocessing"));
    }

    @Test
    public void twoEffectsAddedToAGalleryPhotoFromTheFeedsCreateButtonShowTheirCombinedResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhotoJobs.installMediaStore();
        // A bright left half and a dark right half.
        PhotoJobs.putPhoto(app, "photo.png", 40, 30, 0xFFE0D0C0, 0xFF203040, 0xFFE0D0C0, 0xFF203040);
        assertNull(SyncConfigService.fetchConfig(app, null, null).first);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        BrowseTest.tap(main.findViewById(R.id.bottom_navigation), "Feed");
        View create = main.findViewById(R.id.create_combo_fab);
        PhotoJobs.idleUntil("the create button", create::isShown);
        PhotoJobs.screenshot(main, "feed_create");
        // The feed's click guard: 5 s since the screen was last paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        create.performClick();
        Intent constructorIntent = PhotoJobs.startedBy(main);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(constructorIntent.getComponent().getClassName()).asSubclass(Activity.class), constructorIntent).setup();
        ConstructorActivity constructor = (ConstructorActivity) screen.get();

        // The constructor opens on its photo chooser; the gallery photo goes to crop & rotate.
        ConstructorPhotoChooserFragment chooser = (ConstructorPhotoChooserFragment) constructor.getSupportFragmentManager()
                .findFragmentByTag(ConstructorPhotoChooserFragment.TAG);
        PhotoJobs.idleUntil("the gallery pager", () -> chooser.getPagerFragment() != null && chooser.getPagerFragment().getPageAdapter() != null);
        PhotoChooserImageFragment gallery = PhotoJobs.gallery(chooser.getPagerFragment());
        PhotoJobs.idleUntil("the photo in the gallery", () -> gallery.groupAdapter != null
                && !PhotoJobs.items(gallery.recyclerView, gallery.groupAdapter, PhotoChooserImageAdapter.class).isEmpty());
        PhotoJobs.screenshot(constructor, "constructor_chooser");
        PhotoJobs.items(gallery.recyclerView, gallery.groupAdapter, PhotoChooserImageAdapter.class).get(0).performClick();
        ShadowActivity.IntentForResult[] cropRequest = new ShadowActivity.IntentForResult[1];
        PhotoJobs.idleUntil("the crop screen", () -> (cropRequest[0] = shadowOf(constructor).getNextStartedActivityForResult()) != null
                && cropRequest[0].intent.getComponent().getClassName().contains("CropNRotate"));
        screen.pause().stop();
        CropNRotateActivity crop = (CropNRotateActivity) PhotoJobs.open(cropRequest[0].intent);
        shadowOf(crop).setCallingActivity(constructor.getComponentName());
        CropNRotateFragment cropFragment = (CropNRotateFragment) crop.getSupportFragmentManager()
                .findFragmentByTag(CropNRotateFragment.logTag);
        PhotoJobs.idleUntil("the photo in the crop view", () -> cropFragment.cropView.isReady());
        // As the crop screen's licensed answer does (the licence stand-in refuses).
        CropNRotateFragment.startCropProcessing(cropFragment);
        PhotoJobs.idleUntil("the crop handed back", crop::isFinishing);
        // The constructor takes no result for 5 s after it started the crop (BaseActivity.isStateSaved).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        screen.restart();
        shadowOf(constructor).receiveResult(cropRequest[0].intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        screen.resume();

        addEffect(constructor, 0);
        ConstructorModel model = constructor.getActiveModel();
        PhotoJobs.idleUntil("the first effect's result", () -> model.getStepsSize() == 1 && constructor.getResultFragment() != null
                && constructor.getResultFragment().isResumed());
        PhotoJobs.screenshot(constructor, "constructor_one");
        // The plus button opens the editor's actions; "Add art style" opens the effect picker (the
        // constructor starts it 5 s after the first picker's result, BaseActivity.isStateSaved).
        constructor.findViewById(R.id.add).performClick();
        Popups popups = constructor.getResultFragment().plusEditor.popups;
        PhotoJobs.idleUntil("the editor's actions", popups::areActionsVisible);
        PhotoJobs.screenshot(constructor, "constructor_plus");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        for (int i = 0; i < popups.actions.size(); i++) {
            if (popups.actions.get(i).id == R.id.add_neuro) {
                popups.addActions[i].performClick();
            }
        }
        addEffect(constructor, 1);
        PhotoJobs.idleUntil("two effects", () -> model.getStepsSize() == 2);
        PhotoJobs.idleUntil("the second effect's result", () -> model.getResult(1) != null);
        PhotoJobs.screenshot(constructor, "constructor");
        ProcessingResultEvent combined = model.getFinalResult();
        assertEquals(combined.localUri, constructor.getResultFragment().collageView.getImageUri());
        assertTrue(combined.remoteUri.toString().startsWith(server.baseUrl() + "/result/"));
        // Each effect inverts the colours in the stand-in, so the two together show the photo's own.
        Bitmap result = BitmapFactory.decodeFile(combined.localUri.getPath());
        assertTrue(Color.red(result.getPixel(result.getWidth() / 8, result.getHeight() / 2)) > 0xC0);
        assertTrue(Color.red(result.getPixel(result.getWidth() * 7 / 8, result.getHeight() / 2)) < 0x40);
        // The crop, left as it opened, keeps the whole photo.
        assertEquals("40x30", result.getWidth() + "x" + result.getHeight());

        // "Add text" puts a text sticker on the result, its editing titled in the action toolbar.
        constructor.findViewById(R.id.add).performClick();
        PhotoJobs.idleUntil("the editor's actions", popups::areActionsVisible);
        for (int i = 0; i < popups.actions.size(); i++) {
            if (popups.actions.get(i).id == R.id.add_text) {
                popups.addActions[i].performClick();
            }
        }
        PhotoJobs.idleUntil("the text sticker", () -> constructor.getResultFragment().collageView.getStickersCount() == 1);
        PhotoJobs.screenshot(constructor, "constructor_text");
    }

    /** The effect picker the constructor opens: the effect at the position is picked and applied. */
    private static void addEffect(ConstructorActivity constructor, int position) throws Exception {
        ShadowActivity shadow = shadowOf(constructor);
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        PhotoJobs.idleUntil("the effect picker", () -> (request[0] = shadow.getNextStartedActivityForResult()) != null
                && request[0].intent.getComponent().getClassName().contains("Postprocessing"));
        PostprocessingActivity picker = (PostprocessingActivity) PhotoJobs.open(request[0].intent);
        RecyclerView effects = picker.mListFragment.effectsList;
        // The list opens with the "no effect" item; its items take taps through a gesture detector.
        PhotoJobs.idleUntil("the effects", () -> effects.getChildCount() > position + 1);
        JobSteps.drag(effects.getChildAt(position + 1), 0.5f, 0.5f, 0.5f, 0.5f);
        PhotoJobs.idleUntil("the picked effect's button", () -> picker.findViewById(R.id.fab) != null && picker.findViewById(R.id.fab).isShown());
        PhotoJobs.screenshot(picker, "constructor_picker");
        picker.findViewById(R.id.fab).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadow.receiveResult(request[0].intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
