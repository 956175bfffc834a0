package com.velvador.photostudio.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.TestPhotoLab;
import com.velvador.photostudio.activities.portrait.ShareActivityPortrait;
import com.velvador.photostudio.draw.ShareDrawTransitionActivity;
import com.velvador.photostudio.draw.ShareDrawTransitionFragment;
import com.velvador.photostudio.exceptions.ExternalStorageAbsent;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.services.ShareService;
import com.velvador.photostudio.sync.SyncConfigService;
import com.velvador.photostudio.utils.singleton.SingletonHolder1;
import com.velvador.photostudio.fragments.PostprocessingViewFragment;
import com.velvador.photostudio.fragments.ResultFragment;
import com.velvador.photostudio.fragments.ShareFragment;
import com.velvador.photostudio.fragments.ShareListFragment;
import com.velvador.photostudio.fragments.ShareToInstagramDialogFragment;
import com.velvador.photostudio.utils.network.StandInServerRule;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.StickerJobs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * The result screen's actions, each started as a user starts it. The result comes from the
 * processing stand-in (the test's photo with its colours inverted), through the crop screen to
 * ResultActivity as the effect job runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPhotoLab.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultActionsTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @org.junit.Before
    public void newProcess() throws Exception {
        // A new app process starts its services afresh; the sandbox keeps the last test's, with
        // that test's folders.
        java.lang.reflect.Constructor<ShareService> create = ShareService.class.getDeclaredConstructor(android.content.Context.class);
        create.setAccessible(true);
        java.lang.reflect.Field instance = SingletonHolder1.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(ShareService.Companion, create.newInstance(app));
    }

    @Test
    public void downloadSavesTheResultToTheGallery() throws Exception {
        PhotoJobs.installMediaStore();
        ResultActivity result = openResult(0x204080);
        ShareActivity share = openShare(result, R.id.download);
        // No dead buttons: the editor holds no add buttons of its own, the share screen's Instagram and try-another start gone.
        View editor = result.getSupportFragmentManager().findFragmentByTag(ResultFragment.logTag).getView();
        assertTrue(editor.findViewById(R.id.add_text) == null && editor.findViewById(R.id.add_sticker) == null);
        assertTrue(share.findViewById(R.id.share_to_ig).getVisibility() == View.GONE && share.findViewById(R.id.try_another).getVisibility() == View.GONE);

        clickMenu(share, R.id.download);
        String[] row = new String[2];
        PhotoJobs.idleUntil("the saved row", () -> {
            try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.MediaColumns.RELATIVE_PATH, "_data"}, MediaStore.MediaColumns.IS_PENDING + "=0", null, null)) {
                if (c == null || !c.moveToFirst()) return false;
                row[0] = c.getString(0);
                row[1] = c.getString(1);
                return true;
            }
        });

        assertEquals("Pictures/PhotoLab", row[0]);
        Bitmap saved = BitmapFactory.decodeFile(row[1]);
        assertColor(0xDFBF7F, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
        // The share screen keeps the saved uri and starts no other screen.
        PhotoJobs.idleUntil("the saved uri kept", () -> share.mDownloadedUri != null);
        assertNull(shadowOf(share).getNextStartedActivity());

        // A second tap saves the same result again.
        clickMenu(share, R.id.download);
        PhotoJobs.idleUntil("the second saved row", () -> {
            try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null, MediaStore.MediaColumns.IS_PENDING + "=0", null, null)) {
                return c != null && c.getCount() == 2;
            }
        });
    }

    /** A download while the storage is unmounted: the user reads the failure with its detail. */
    @Test
    public void downloadWithoutStorageShowsTheErrorsText() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShareActivity share = openShare(openResult(0x204080), R.id.download);
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_UNMOUNTED);
        ShadowToast.reset();
        clickMenu(share, R.id.download);
        String expected = app.getString(R.string.error_unknown, new ExternalStorageAbsent().getMessage());
        PhotoJobs.idleUntil("the error's toast", () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The share screen's transition item: the drawing video renders over the result, its preview
     * plays, and a video app's item gets the video's stream through the FileProvider.
     */
    @Test
    public void transitionShareSendsTheRenderedVideo() throws Exception {
        ComponentName player = PhotoJobs.installSendTarget(app, "com.example.player", "com.example.player.Send", "video/*");
        ShareActivity share = openShare(openResult(0x204080), R.id.menu_share);
        clickMenu(share, R.id.share_draw);
        ShareDrawTransitionActivity transition = PhotoJobs.open(PhotoJobs.startedBy(share));
        ShareDrawTransitionFragment preview = transition.getShareDrawFragment();
        clickApp(transition, player.getPackageName());
        Intent sent = PhotoJobs.startedBy(transition);
        PhotoJobs.idleUntil("the preview playing", () -> preview.mPainter.playbackTime != null && preview.mPainter.playbackTime > 0);
        PhotoJobs.screenshot(transition, "transition_share");
        assertFalse(preview.progressText.isShown());
        int shown = PhotoJobs.centre(preview.collageView);
        assertTrue(Integer.toHexString(shown), PhotoJobs.near(0xDFBF7F, shown) || PhotoJobs.near(0x204080, shown));
        assertEquals(player, sent.getComponent());
        assertEquals("video/*", sent.getType());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.velvador.photostudiopro.fileprovider", stream.getAuthority());
        byte[] video = Files.readAllBytes(new File(Uri.parse(preview.mSavedVideoUriString).getPath()).toPath());
        assertTrue(video.length > 0);
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(video, in.readAllBytes());
        }
    }

    @Test
    public void shareSendsTheResultThroughTheFileProvider() throws Exception {
        ComponentName viewer = PhotoJobs.installSendTarget(app, "com.example.viewer", "com.example.viewer.Send", "image/*");
        ShareActivity share = openShare(openResult(0x40C020), R.id.menu_share);
        assertTrue(share instanceof ShareActivityPortrait);
        // The title's help opens the share tutorial.
        share.getTitleView().performClick();
        PhotoJobs.idle();
        assertNotNull(((ShareFragment) share.getSupportFragmentManager().findFragmentById(R.id.share_content)).tutorialPopup);
        clickApp(share, viewer.getPackageName());
        Intent sent = PhotoJobs.startedBy(share);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(viewer, sent.getComponent());
        assertColor(0xBF3FDF, streamPixel(sent));
    }

    /** An app removed after the share list was built: its tap tells the user the share failed. */
    @Test
    public void shareToAnAppGoneSinceListingShowsTheError() throws Exception {
        ComponentName viewer = PhotoJobs.installSendTarget(app, "com.example.viewer", "com.example.viewer.Send", "image/*");
        ShareActivity share = openShare(openResult(0x40C020), R.id.menu_share);
        ShareListFragment list = (ShareListFragment) share.getSupportFragmentManager().findFragmentById(R.id.share_list);
        PhotoJobs.idleUntil("the app listed", () -> list.appsAdapter.apps != null && !list.appsAdapter.apps.isEmpty());
        shadowOf(app.getPackageManager()).removeActivity(viewer);
        shadowOf(app).checkActivities(true);
        ShadowToast.reset();
        clickApp(share, viewer.getPackageName());
        String expected = app.getString(R.string.share_error);
        PhotoJobs.idleUntil("the error's toast", () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Instagram, a host these machines lack, stands here as an installed app that takes images.
     * Its item asks for the hashtag in a dialog whose Instagram button sends the result.
     */
    @Test
    public void instagramGetsTheResultStream() throws Exception {
        ComponentName instagram = PhotoJobs.installSendTarget(app, "com.instagram.android",
                "com.instagram.share.handleractivity.ShareHandlerActivity", "image/*");
        ShareActivity share = openShare(openResult(0x204080), R.id.menu_share);
        clickApp(share, instagram.getPackageName());
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment) share
                .getSupportFragmentManager().findFragmentByTag(ShareToInstagramDialogFragment.fragmentTag);
        PhotoJobs.screenshot(dialog.getDialog().getWindow().getDecorView(), "instagram_dialog");
        dialog.getDialog().findViewById(android.R.id.button1).performClick();
        Intent sent = PhotoJobs.startedBy(share);
        assertEquals(instagram, sent.getComponent());
        assertEquals("image/*", sent.getType());
        assertColor(0xDFBF7F, streamPixel(sent));
    }

    /** A share screen whose intent carries no result logs "Empty intent extras!" and closes. */
    @Test
    public void shareScreenWithoutAResultCloses() throws Exception {
        ResultActivity result = openResult(0x204080);
        waitForItem(result, R.id.menu_share);
        clickMenu(result, R.id.menu_share);
        Intent intent = shadowOf(result).getNextStartedActivity();
        intent.removeExtra(ProcessingResultEvent.className);
        ShareActivity share = PhotoJobs.open(intent);
        assertTrue(share.isFinishing());
    }

    /**
     * The result's art-style action opens postprocessing; an effect of the config's postprocessing
     * tab runs through the stand-in (which inverts the colours back) and its result is shown.
     */
    @Test
    public void postprocessingShowsTheEffectsResult() throws Exception {
        // The app's start fetches the config, whose postprocessing tab lists the stand-in's effects.
        assertNull(SyncConfigService.fetchConfig(app, null, null).first);
        ResultActivity result = openResult(0x204080);
        waitForItem(result, R.id.download);
        ResultFragment editor = (ResultFragment) result.getSupportFragmentManager().findFragmentByTag(ResultFragment.logTag);
        PhotoJobs.idleUntil("the effect's result", editor::hasEffectsResult);
        editor.plusEditor.plusControl.performClick();
        PhotoJobs.idle();
        if (shadowOf(result).peekNextStartedActivity() == null) {
            for (int i = 0; i < editor.plusEditor.popups.actions.size(); i++) {
                if (editor.plusEditor.popups.actions.get(i).id == R.id.add_neuro) {
                    editor.plusEditor.popups.addActions[i].performClick();
                }
            }
        }
        PostprocessingActivity post = PhotoJobs.open(PhotoJobs.startedBy(result));
        RecyclerView effects = post.mListFragment.effectsList;
        PhotoJobs.idleUntil("the effects", () -> effects.findViewHolderForAdapterPosition(1) != null);
        // The effect items take taps as touches (a GestureDetector), not clicks.
        View effect = effects.findViewHolderForAdapterPosition(1).itemView;
        long now = android.os.SystemClock.uptimeMillis();
        effect.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        effect.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        PhotoJobs.idleUntil("the effect applied", () -> !post.mResultInfo.isInProgress() && !post.mResultInfo.getLastResultEvent().localUri.equals(post.mResultInfo.mainProcessingResult.localUri)
                && post.getSupportFragmentManager().findFragmentByTag(PostprocessingViewFragment.logTag) != null);
        PhotoJobs.screenshot(post, "postprocessing");
        Bitmap shown = BitmapFactory.decodeFile(post.mResultInfo.getLastResultEvent().localUri.getPath());
        assertColor(0x204080, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    // --- shared steps ---

    /** Taps the app's item in the share list, once the list has loaded it. */
    private static void clickApp(ToolbarActivity share, String pkg) {
        ShareListFragment list = (ShareListFragment) share.getSupportFragmentManager().findFragmentById(R.id.share_list);
        int[] position = {-1};
        PhotoJobs.idleUntil("the app in the share list", () -> {
            for (int i = 0; list.appsAdapter.apps != null && i < list.appsAdapter.apps.size(); i++) {
                // The apps come last, after Create (where the config offers it) and Download.
                int first = list.rv.getAdapter().getItemCount() - list.appsAdapter.apps.size();
                if (pkg.equals(list.appsAdapter.apps.get(i).getPackageName())) position[0] = first + i;
            }
            return position[0] > 0 && list.rv.findViewHolderForAdapterPosition(position[0]) != null;
        });
        PhotoJobs.screenshot(share, "share");
        // A new app process has had no tap yet; the sandbox keeps statics from test to test.
        com.velvador.photostudio.adapters.groups.ShareBaseAdapter.ShareItemViewHolder.lastClickTime = 0;
        list.rv.findViewHolderForAdapterPosition(position[0]).itemView.performClick();
        PhotoJobs.idle();
    }

    /** The middle pixel of the image an intent streams, read through its content provider. */
    private int streamPixel(Intent sent) throws IOException {
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.velvador.photostudiopro.fileprovider", stream.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            Bitmap image = BitmapFactory.decodeStream(in);
            return image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
        }
    }

    /** Colours equal up to JPEG's rounding. */
    static void assertColor(int expected, int actual) {
        for (int shift = 0; shift < 24; shift += 8) {
            int difference = ((expected >> shift) & 0xFF) - ((actual >> shift) & 0xFF);
            assertTrue(Integer.toHexString(actual) + " for " + Integer.toHexString(expected), Math.abs(difference) <= 8);
        }
    }

    /** A photo of the colour through the crop screen to the result screen, as the effect job runs it. */
    private ResultActivity openResult(int rgb) throws Exception {
        File photo = StickerJobs.photo(new File(app.getCacheDir(), "photo" + Integer.toHexString(rgb) + ".png"), 0xFF000000 | rgb);
        return (ResultActivity) PhotoJobs.openResult(PhotoJobs.cropIntent(app, PhotoJobs.template(101, "stub_negative", 1), Uri.fromFile(photo)));
    }

    /** The result screen's menu item, then the screen it starts. */
    private ShareActivity openShare(ResultActivity result, int itemId) throws Exception {
        waitForItem(result, itemId);
        clickMenu(result, itemId);
        return PhotoJobs.open(shadowOf(result).getNextStartedActivity());
    }

    /** Waits for the result screen to show the result and its menu item. */
    private static void waitForItem(ResultActivity result, int itemId) {
        PhotoJobs.idleUntil("the result's menu item", () -> result.getToolbarMenu().findItem(itemId) != null && result.getToolbarMenu().findItem(itemId).isVisible());
        PhotoJobs.screenshot(result, "result");
        // The screen takes taps 5 s after it last started something (BaseActivity.isStateSaved).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private static void clickMenu(ToolbarActivity activity, int itemId) {
        assertTrue(activity.getToolbarMenu().performIdentifierAction(itemId, 0));
        PhotoJobs.idle();
    }
}
