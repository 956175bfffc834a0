package com.velvador.photostudio.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photo.opeapi.ImageProcessModel;
import com.velvador.photostudio.TestPhotoLab;
import com.velvador.photostudio.activities.portrait.SimilarResultActivityPortrait;
import com.velvador.photostudio.draw.ShareDrawTransitionActivity;
import com.velvador.photostudio.draw.ShareDrawTransitionFragment;
import com.velvador.photostudio.events.BaseEvent;
import com.velvador.photostudio.exceptions.ExternalStorageAbsent;
import com.velvador.photostudio.activities.portrait.WebShareActivityPortrait;
import com.velvador.photostudio.events.HackathonShareEvent;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.fragments.WebShareListFragment;
import com.velvador.photostudio.models.WebShareData;
import com.velvador.photostudio.models.WebShareIgData;
import com.velvador.photostudio.models.WebShareSnapchatData;
import com.velvador.photostudio.services.HackathonShareService;
import com.velvador.photostudio.services.ShareService;
import com.velvador.photostudio.sync.SyncConfigService;
import com.velvador.photostudio.utils.singleton.SingletonHolder1;
import com.velvador.photostudio.fragments.SimilarResultFragment;
import com.velvador.photostudio.models.DocModel;
import com.velvador.photostudio.services.OpeProcessor;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.fragments.PostprocessingViewFragment;
import com.velvador.photostudio.fragments.ResultFragment;
import com.velvador.photostudio.fragments.ShareListFragment;
import com.velvador.photostudio.fragments.ShareToInstagramDialogFragment;
import com.velvador.photostudio.models.AdType;
import com.velvador.photostudio.models.AnalyticsInfo;
import com.velvador.photostudio.models.CropNRotateBase;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.models.ProcessingModel;
import com.velvador.photostudio.models.SizedImageUri;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.services.CacheAndUpload;
import com.velvador.photostudio.services.processing.ProcessorState;
import com.velvador.photostudio.utils.CoroutineOrThread;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.network.StandInServerRule;
import com.velvador.photostudiopro.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.Executors;

/**
 * The result screen's actions, each started as a user starts it. The result comes from the
 * processing stand-in (the test's photo with its colours inverted) and reaches ResultActivity as
 * the crop screen and the processor hand it on: the crop screen's intent, the processor's sticky
 * result event.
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
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResultActivity result = openResult(0x204080);
        ShareActivity share = openShare(result, R.id.download);

        clickMenu(share, R.id.download);
        String[] row = new String[2];
        waitFor(() -> {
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
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(expected.contains("%1$s"));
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
        ShareDrawTransitionActivity transition = open(nextStarted(share));
        ShareDrawTransitionFragment preview = transition.getShareDrawFragment();
        clickApp(transition, player.getPackageName());
        Intent sent = nextStarted(transition);
        waitFor(() -> preview.mPainter.playbackTime != null && preview.mPainter.playbackTime > 0);
        screenshot(transition, "transition_share");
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
    public void shareSendsEachResultThroughTheFileProvider() throws Exception {
        ComponentName viewer = installSendTarget("com.example.viewer", "com.example.viewer.Send");
        for (int rgb : new int[]{0x204080, 0x40C020}) {
            ShareActivity share = openShare(openResult(rgb), R.id.menu_share);
            assertTrue(share instanceof com.velvador.photostudio.activities.portrait.ShareActivityPortrait);
            clickApp(share, viewer.getPackageName());
            Intent sent = nextStarted(share);
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(viewer, sent.getComponent());
            assertColor(0xFFFFFF ^ rgb, streamPixel(sent));
        }
    }

    /**
     * Instagram, a host these machines lack, stands here as an installed app that takes images.
     * Its item asks for the hashtag in a dialog whose Instagram button sends the result.
     */
    @Test
    public void instagramGetsTheResultStream() throws Exception {
        ComponentName instagram = installSendTarget("com.instagram.android",
                "com.instagram.share.handleractivity.ShareHandlerActivity");
        ShareActivity share = openShare(openResult(0x204080), R.id.menu_share);
        clickApp(share, instagram.getPackageName());
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment) share
                .getSupportFragmentManager().findFragmentByTag(ShareToInstagramDialogFragment.fragmentTag);
        screenshot(dialog.getDialog().getWindow().getDecorView(), "instagram_dialog");
        dialog.getDialog().findViewById(android.R.id.button1).performClick();
        Intent sent = nextStarted(share);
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
        ShareActivity share = open(intent);
        assertTrue(share.isFinishing());
    }

    /** The crop screen's hand-on for the similar-photos template (CropNRotateFragment). */
    @Test
    public void similarSearchShowsTheStandInsDocs() throws Exception {
        TemplateModel similar = template(900000001L);
        CropNRotateModel[] crop = uploadedPhoto(0x204080);
        double sessionId = BaseEvent.nextRandom();
        OpeProcessor.startRetouchProcessing(app, sessionId, similar, crop);
        Intent intent = new Intent(app, Utils.shouldHoldPortrait(app) ? SimilarResultActivityPortrait.class : SimilarResultActivity.class);
        intent.putExtra("session_id", sessionId);
        intent.putExtra(TemplateModel.EXTRA, similar);
        intent.putExtra(CropNRotateModel.TAG, crop);
        intent.putExtra(AdType.EXTRA, (android.os.Parcelable) AdType.NONE);
        SimilarResultActivity screen = open(intent);

        SimilarResultFragment shown = (SimilarResultFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(SimilarResultFragment.logTag);
        waitFor(() -> shown.adapter.getItemCount() > 0 && shown.recyclerView.getChildCount() > 0);
        screenshot(screen, "similar");
        assertTrue(shown.resultEvent.similarContents.get(0) instanceof DocModel);
        assertTrue(((DocModel) shown.resultEvent.similarContents.get(0)).doc.id > 0);
    }

    /**
     * A web page's share of a result, as NativeShareProcessor hands it to WebShareActivity: the
     * link is the one the stand-in's web share answered (through the app's HackathonShareService),
     * the picture is the result on the stand-in. A text app's item sends the link.
     */
    @Test
    public void webShareSendsTheLinkTheStandInAnswered() throws Exception {
        ComponentName texts = PhotoJobs.installSendTarget(app, "com.example.texts", "com.example.texts.Send", "text/plain");
        CropNRotateModel[] crop = uploadedPhoto(0x204080);
        ProcessingResultEvent result = Executors.newSingleThreadExecutor().submit(() -> process(template(1L), crop)).get();
        EventBus.getDefault().register(this);
        Executors.newSingleThreadExecutor().submit(() -> HackathonShareService.Companion.getInstance(app)
                .share("{\"result\":\"" + result.remoteUri + "\"}")).get();
        EventBus.getDefault().unregister(this);
        String link = sharedLink;
        assertTrue(link, link.startsWith(server.baseUrl() + "/share/"));

        WebShareData data = new WebShareData(Uri.parse(link), result.remoteUri, new int[]{9}, "#photolab",
                false, false, false, new WebShareIgData(true, null),
                new WebShareSnapchatData(null, null, null, null, null, null, null, null));
        Intent intent = new Intent(app, Utils.shouldHoldPortrait(app) ? WebShareActivityPortrait.class : WebShareActivity.class);
        intent.putExtra("session_id", BaseEvent.nextRandom());
        intent.putExtra(WebShareData.Companion.getEXTRA(), data);
        WebShareActivity screen = open(intent);

        android.widget.ImageView picture = screen.findViewById(R.id.image_view);
        WebShareListFragment list = (WebShareListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.share_list);
        waitFor(() -> picture.getDrawable() != null && list.recyclerView.findViewHolderForAdapterPosition(0) != null);
        screenshot(screen, "web_share");
        list.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent sent = nextStarted(screen);
        assertEquals(texts, sent.getComponent());
        assertEquals(link + " #photolab", sent.getStringExtra(Intent.EXTRA_TEXT));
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
        ResultFragment editor = (ResultFragment) result.getSupportFragmentManager().findFragmentByTag(ResultFragment.logTag);
        waitFor(editor::hasEffectsResult);
        waitForItem(result, R.id.download);
        editor.plusEditor.plusControl.performClick();
        idle();
        if (shadowOf(result).peekNextStartedActivity() == null) {
            for (int i = 0; i < editor.plusEditor.popups.actions.size(); i++) {
                if (editor.plusEditor.popups.actions.get(i).id == R.id.add_neuro) {
                    editor.plusEditor.popups.addActions[i].performClick();
                }
            }
        }
        PostprocessingActivity post = open(nextStarted(result));
        RecyclerView effects = post.mListFragment.effectsList;
        waitFor(() -> effects.findViewHolderForAdapterPosition(1) != null);
        // The effect items take taps as touches (a GestureDetector), not clicks.
        View effect = effects.findViewHolderForAdapterPosition(1).itemView;
        long now = android.os.SystemClock.uptimeMillis();
        effect.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        effect.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> !post.mResultInfo.isInProgress() && !post.mResultInfo.getLastResultEvent().localUri.equals(post.mResultInfo.mainProcessingResult.localUri)
                && post.getSupportFragmentManager().findFragmentByTag(PostprocessingViewFragment.logTag) != null);
        screenshot(post, "postprocessing");
        Bitmap shown = BitmapFactory.decodeFile(post.mResultInfo.getLastResultEvent().localUri.getPath());
        assertColor(0x204080, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    private String sharedLink;

    @Subscribe
    public void shared(HackathonShareEvent event) {
        sharedLink = event.shareUri;
    }

    // --- shared steps ---

    private ComponentName installSendTarget(String pkg, String activity) {
        return PhotoJobs.installSendTarget(app, pkg, activity, "image/*");
    }

    /** Taps the app's item in the share list, once the list has loaded it. */
    private static void clickApp(ToolbarActivity share, String pkg) throws Exception {
        ShareListFragment list = (ShareListFragment) share.getSupportFragmentManager().findFragmentById(R.id.share_list);
        int[] position = {-1};
        waitFor(() -> {
            for (int i = 0; list.appsAdapter.apps != null && i < list.appsAdapter.apps.size(); i++) {
                // The apps come last, after Create (where the config offers it) and Download.
                int first = list.rv.getAdapter().getItemCount() - list.appsAdapter.apps.size();
                if (pkg.equals(list.appsAdapter.apps.get(i).getPackageName())) position[0] = first + i;
            }
            return position[0] > 0 && list.rv.findViewHolderForAdapterPosition(position[0]) != null;
        });
        screenshot(share, "share");
        // A new app process has had no tap yet; the sandbox keeps statics from test to test.
        com.velvador.photostudio.adapters.groups.ShareBaseAdapter.ShareItemViewHolder.lastClickTime = 0;
        list.rv.findViewHolderForAdapterPosition(position[0]).itemView.performClick();
        idle();
    }

    private static Intent nextStarted(Activity activity) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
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

    /** A photo made here, run through the stand-in as the effect job runs it. */
    private ProcessingResultEvent process(TemplateModel template, CropNRotateModel[] crop) throws Exception {
        ProcessorState state = new ProcessorState(app, BaseEvent.nextRandom(),
                new ImageProcessModel[]{crop[0].toImageProcessModel()}, null, template, null,
                AnalyticsInfo.create(template, AnalyticsEvent.ProcessingType.Template),
                crop, null, 3, 0, false, null, null, false, 0, new CoroutineOrThread());
        state.processUntilReady();
        return state.runProcessing();
    }

    private ResultActivity openResult(int rgb) throws Exception {
        TemplateModel template = template(1L);
        CropNRotateModel[] crop = uploadedPhoto(rgb);
        // Processing runs off the main thread, as in the app.
        ProcessingResultEvent event = Executors.newSingleThreadExecutor().submit(() -> process(template, crop)).get();
        EventBus.getDefault().postSticky(event);
        Intent intent = ResultActivity.newIntent(app, event.sessionId, template, crop, AdType.NONE, false);
        return open(intent);
    }

    private static TemplateModel template(long id) {
        return new TemplateModel(id, "{\"en\":\"Test\"}", false, 1, null, false, false, null, "fx",
                ProcessingModel.ApiType.AVATAR.getId(), 0, false, null, 1, null, null, 1f, null, 1f,
                null, null, 1f, null, false, null, null);
    }

    /** A photo made here and uploaded to the stand-in, as the crop screen hands it on. */
    private CropNRotateModel[] uploadedPhoto(int rgb) throws Exception {
        File photo = new File(app.getCacheDir(), "photo" + Integer.toHexString(rgb) + ".png");
        Bitmap input = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        input.eraseColor(0xFF000000 | rgb);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            input.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri source = Uri.fromFile(photo);
        SizedImageUri uploaded = Executors.newSingleThreadExecutor()
                .submit(() -> CacheAndUpload.uploadFile(app, null, source, null, null)).get();
        return new CropNRotateModel[]{new CropNRotateModel(
                new ImageUriPair(new SizedImageUri(source, null), null, uploaded, null), new CropNRotateBase())};
    }

    /** Opens the screen an intent names (the portrait screens where the device holds portrait). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** The result screen's menu item, then the screen it starts. */
    private ShareActivity openShare(ResultActivity result, int itemId) throws Exception {
        waitForItem(result, itemId);
        clickMenu(result, itemId);
        return open(shadowOf(result).getNextStartedActivity());
    }

    /** Waits for the result screen to show the result and its menu item. */
    private static void waitForItem(ResultActivity result, int itemId) throws Exception {
        waitFor(() -> result.getToolbarMenu().findItem(itemId) != null && result.getToolbarMenu().findItem(itemId).isVisible());
        screenshot(result, "result");
        // The screen takes taps 5 s after it last started something (BaseActivity.isStateSaved).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    private static void clickMenu(ToolbarActivity activity, int itemId) {
        assertTrue(activity.getToolbarMenu().performIdentifierAction(itemId, 0));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's threads and the main looper's clock run until done, for up to 30 s. */
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static void screenshot(Activity activity, String name) throws IOException {
        screenshot(activity.getWindow().getDecorView(), name);
    }

    static void screenshot(View root, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
