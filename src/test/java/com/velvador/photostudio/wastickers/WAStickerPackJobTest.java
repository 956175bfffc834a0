package com.velvador.photostudio.wastickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.FaceDetector;
import android.net.Uri;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.camera.fragment.CameraPhotoChooserFragment;
import com.velvador.photostudio.TestPhotoLab;
import com.velvador.photostudio.activities.PhotoJobs;
import com.velvador.photostudio.adapters.groups.PhotoChooserImageAdapter;
import com.velvador.photostudio.fragments.PhotoChooserImageFragment;
import com.velvador.photostudio.fragments.PhotoChooserPagerFragment;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.sync.SyncConfigService;
import com.velvador.photostudio.utils.network.StandInServerRule;
import com.velvador.photostudio.wastickers.activities.WAExportActivity;
import com.velvador.photostudio.wastickers.activities.WAPhotoChooserActivity;
import com.velvador.photostudio.wastickers.activities.WAStickersActivity;
import com.velvador.photostudio.wastickers.config.WAConfig;
import com.velvador.photostudio.wastickers.fragments.SNDStickersResultFragment;
import com.velvador.photostudio.wastickers.fragments.SNDStickersTabFragment;
import com.velvador.photostudio.wastickers.provider.WAWhatsAppStickerContentProvider;
import com.velvador.photostudio.wastickers.services.WAStickerIndexingService;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.StickerJobs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

/**
 * A WhatsApp pack: "create stickers" opens the photo chooser, the gallery's photo comes back to the
 * stickers screen, and the processing stand-in makes the config's three stickers from it; a tap on
 * one shares it; the export screen refuses a selection under 3 and sends WhatsApp the intent to
 * add the pack; WhatsApp then reads the pack's rows and sticker files back through the ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPhotoLab.class, shadows = WAStickerPackJobTest.FaceFound.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WAStickerPackJobTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    private static final int PHOTO = Color.rgb(0x20, 0x40, 0x80);
    /** Each sticker: the processing stand-in inverts the photo. */
    private static final int STICKER = Color.rgb(0xDF, 0xBF, 0x7F);

    @Test
    public void stickersMadeFromAPickedPhotoAreSharedAndExportedToWhatsApp() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        assertNull(SyncConfigService.fetchConfig(app, null, null).first);
        final WAConfig config = Settings.getStickers(app);
        assertTrue(WAConfig.isValid(config));
        // WhatsApp is on the device
        final PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);

        // the user's photo in the gallery; the stickers screen offers the config's stickers
        PhotoJobs.installMediaStore();
        final Uri photo = PhotoJobs.putPhoto(app, "me.png", 64, 64, PHOTO, PHOTO, PHOTO, PHOTO);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        final WAStickersActivity tab = Robolectric.buildActivity(WAStickersActivity.class,
                new Intent(app, WAStickersActivity.class)).setup().get();
        final Fragment tabFragment = tab.getSupportFragmentManager().findFragmentByTag(SNDStickersTabFragment.TAG);
        PhotoJobs.idleUntil("the create button", () -> {
            final Fragment f = tabFragment.getChildFragmentManager().findFragmentById(R.id.stickers_content_frame);
            return f instanceof SNDStickersResultFragment && ((SNDStickersResultFragment) f).createStickersView.isShown();
        });
        final SNDStickersResultFragment before = (SNDStickersResultFragment)
                tabFragment.getChildFragmentManager().findFragmentById(R.id.stickers_content_frame);
        assertFalse(before.exportButton.isShown());

        // "create stickers" opens the photo chooser; the gallery's photo is picked and comes back
        StickerJobs.tap(before.createStickersView);
        final Intent chooserIntent = shadowOf(tab).getNextStartedActivity();
        final WAPhotoChooserActivity chooser = Robolectric.buildActivity(WAPhotoChooserActivity.class, chooserIntent).setup().get();
        shadowOf(chooser).setCallingActivity(tab.getComponentName()); // started for a result, as Android records it
        PhotoJobs.idleUntil("the gallery", () -> pager(chooser) != null && pager(chooser).getPageAdapter() != null);
        final PhotoChooserImageFragment gallery = PhotoJobs.gallery(pager(chooser));
        PhotoJobs.idleUntil("the photo", () -> gallery.groupAdapter != null
                && !PhotoJobs.items(gallery.recyclerView, gallery.groupAdapter, PhotoChooserImageAdapter.class).isEmpty());
        PhotoJobs.screenshot(chooser, "wa_photo_chooser");
        PhotoJobs.items(gallery.recyclerView, gallery.groupAdapter, PhotoChooserImageAdapter.class).get(0).performClick();
        PhotoJobs.idleUntil("the picked photo", chooser::isFinishing);
        shadowOf(tab).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        PhotoJobs.idleUntil("the three stickers", () -> {
            final Fragment f = tabFragment.getChildFragmentManager().findFragmentById(R.id.stickers_content_frame);
            return f instanceof SNDStickersResultFragment && ((SNDStickersResultFragment) f).canExport;
        });
        assertEquals(photo.toString(), SNDStickersModel.load(app).primaryImage.source);
        final SNDStickersResultFragment result = (SNDStickersResultFragment)
                tabFragment.getChildFragmentManager().findFragmentById(R.id.stickers_content_frame);
        PhotoJobs.idleUntil("the stickers' images", () -> {
            int shown = 0;
            for (int i = 0; i < result.recyclerView.getChildCount(); i++) {
                final ImageView icon = result.recyclerView.getChildAt(i).findViewById(android.R.id.icon);
                if (icon != null && icon.getDrawable() != null) shown++;
            }
            return shown == 3;
        });
        PhotoJobs.screenshot(tab, "wa_stickers");

        // a tap on a sticker shares it as a JPEG through the system's chooser, which reports the app chosen
        StickerJobs.tap(result.recyclerView.getChildAt(result.recyclerView.getChildCount() - 1));
        final int shared = result.stickerAdapter.getItem(result.stickerAdapter.getItemCount() - 1).comboId;
        final Intent[] chooserOfApps = new Intent[1];
        PhotoJobs.idleUntil("the share chooser", () -> (chooserOfApps[0] = shadowOf(tab).getNextStartedActivity()) != null);
        final Intent send = chooserOfApps[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        try (InputStream in = app.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            final Bitmap jpeg = BitmapFactory.decodeStream(in);
            assertTrue(PhotoJobs.near(STICKER, jpeg.getPixel(jpeg.getWidth() / 2, jpeg.getHeight() / 2)));
        }
        ((IntentSender) chooserOfApps[0].getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER)).sendIntent(app, 0,
                new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, new ComponentName("com.whatsapp", "com.whatsapp.Main")), null, null);

        StickerJobs.tap(result.exportButton);
        final Intent exportIntent = shadowOf(tab).getNextStartedActivity();
        final WAExportActivity export = (WAExportActivity) Robolectric.buildActivity(
                Class.forName(exportIntent.getComponent().getClassName()).asSubclass(WAExportActivity.class), exportIntent).setup().get();
        final RecyclerView grid = export.recyclerView;
        PhotoJobs.idleUntil("the stickers and the counter", () -> grid.getChildCount() == 3
                && export.addStickerClient.whiteListed != null);
        assertEquals(3, export.selectedImages.size());

        // taking one away would leave 2: refused
        StickerJobs.tap(grid.getChildAt(0));
        assertEquals(3, export.selectedImages.size());
        assertNull(shadowOf(export).getNextStartedActivity());
        PhotoJobs.screenshot(export, "wa_export");

        export.exportButton.performClick();
        final Intent toWhatsApp = shadowOf(export).getNextStartedActivity();
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", toWhatsApp.getAction());
        assertEquals("com.whatsapp", toWhatsApp.getPackage());
        assertEquals(WAWhatsAppStickerContentProvider.authority, toWhatsApp.getStringExtra("sticker_pack_authority"));
        final String packId = toWhatsApp.getStringExtra("sticker_pack_id");
        assertEquals("pl_sticker_tab_pack", packId);

        // the save queued the indexing work; it runs as JobIntentService's worker runs it
        final JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = null;
        for (JobInfo j : scheduler.getAllPendingJobs()) {
            if (j.getService().getClassName().equals(WAStickerIndexingService.class.getName())) job = j;
        }
        assertNotNull(job);
        Robolectric.buildService(WAStickerIndexingService.class).create().get().onHandleWork(new Intent());

        // WhatsApp's reads, from its own thread
        final ContentResolver resolver = app.getContentResolver();
        final Uri base = Uri.parse("content://" + WAWhatsAppStickerContentProvider.authority);
        try (Cursor packs = resolver.query(Uri.withAppendedPath(base, "metadata"), null, null, null, null)) {
            assertEquals(1, packs.getCount());
            packs.moveToFirst();
            assertEquals(packId, packs.getString(packs.getColumnIndexOrThrow("sticker_pack_identifier")));
        }
        try (Cursor stickers = resolver.query(Uri.withAppendedPath(base, "stickers/" + packId), null, null, null, null)) {
            assertEquals(3, stickers.getCount());
            while (stickers.moveToNext()) {
                final String file = stickers.getString(0);
                final Uri asset = Uri.withAppendedPath(base, "stickers_asset/" + packId + "/" + file);
                assertEquals("image/webp", resolver.getType(asset));
                final CompletableFuture<Bitmap> read = CompletableFuture.supplyAsync(() -> {
                    try (InputStream in = resolver.openInputStream(asset)) {
                        return BitmapFactory.decodeStream(in);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
                PhotoJobs.idleUntil("sticker file " + file, read::isDone);
                final Bitmap bitmap = read.get();
                assertEquals(512, bitmap.getWidth());
                assertTrue(file, PhotoJobs.near(STICKER, bitmap.getPixel(256, 256)));
            }
        }

        // the share's report reached the analytics log
        PhotoJobs.idleUntil("the share in the analytics log", () -> server.server.analyticsLog().stream().anyMatch(q ->
                q.matches(".*event\\[(\\d+)]=sticker_shared&compositionId\\[\\1]=" + shared + "&provider\\[\\1]=whatsapp(&.*)?")));
    }

    private static PhotoChooserPagerFragment pager(WAPhotoChooserActivity chooser) {
        final Fragment outer = chooser.getSupportFragmentManager().findFragmentByTag(CameraPhotoChooserFragment.TAG);
        return outer == null ? null : (PhotoChooserPagerFragment) outer.getChildFragmentManager().findFragmentByTag(PhotoChooserPagerFragment.TAG);
    }

    /** Android's face detector, native and absent here, answers as on a device for a photo of a face. */
    @Implements(FaceDetector.class)
    public static class FaceFound {
        @Implementation
        protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
            return 1;
        }
    }
}
