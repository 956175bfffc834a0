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
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.TestPhotoLab;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.sync.SyncConfigService;
import com.velvador.photostudio.utils.network.StandInServerRule;
import com.velvador.photostudio.wastickers.activities.WAExportActivity;
import com.velvador.photostudio.wastickers.activities.WANewStickersActivity;
import com.velvador.photostudio.wastickers.activities.WAStickersActivity;
import com.velvador.photostudio.wastickers.config.WAConfig;
import com.velvador.photostudio.wastickers.config.WASticker;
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

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;

/**
 * A WhatsApp pack: the stickers screen offers no export with 2 stickers; "new stickers" opens the
 * config's stickers, "create stickers" has the third made from the user's photo by the processing
 * stand-in; the export screen refuses a selection under 3 and sends WhatsApp the intent to add
 * the pack; WhatsApp then reads the pack's rows and sticker files back through the ContentResolver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPhotoLab.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WAStickerPackJobTest {
    @Rule
    public final StandInServerRule server = new StandInServerRule();

    private static final int PHOTO = Color.rgb(0x20, 0x40, 0x80);
    /** The two stickers made before, and the third made now: the stand-in inverts the photo. */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.rgb(0xDF, 0xBF, 0x7F)};

    @Test
    public void threeStickersExportToWhatsAppAndAreReadBack() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        assertNull(SyncConfigService.fetchConfig(app, null, null).first);
        final WAConfig config = Settings.getStickers(app);
        assertTrue(WAConfig.isValid(config));
        // WhatsApp is on the device
        final PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsApp);

        // what an earlier processing left: the user's photo, and two of the config's three stickers
        // (WAImage(sticker, result)), their results photos the test made
        final SNDStickersModel model = SNDStickersModel.load(app);
        final File photo = StickerJobs.photo(new File(app.getCacheDir(), "photo.jpg"), PHOTO);
        model.primaryImage = new WAImage(new CropNRotateModel(new ImageUriPair(Uri.fromFile(photo), null, null, null)));
        for (int i = 0; i < 2; i++) {
            final WASticker sticker = config.stickers.get(i);
            final WAImage image = new WAImage(sticker);
            image.source = image.remote;
            image.cache = Uri.fromFile(StickerJobs.photo(new File(app.getCacheDir(), "sticker" + i + ".jpg"), COLORS[i])).toString();
            model.imagesByComboId.put(sticker.comboId, image);
            model.stickers.add(sticker);
        }
        SNDStickersModel.save(app, model, false);

        // the stickers screen: with 2 stickers no export, but the config's third can be made
        final WAStickersActivity tab = Robolectric.buildActivity(WAStickersActivity.class,
                new Intent(app, WAStickersActivity.class)).setup().get();
        final Fragment tabFragment = tab.getSupportFragmentManager().findFragmentByTag(SNDStickersTabFragment.TAG);
        StickerJobs.idleUntil("the update button", () -> {
            final Fragment f = tabFragment.getChildFragmentManager().findFragmentById(R.id.stickers_content_frame);
            return f instanceof SNDStickersResultFragment && ((SNDStickersResultFragment) f).updateButton.isShown();
        });
        final SNDStickersResultFragment before = (SNDStickersResultFragment)
                tabFragment.getChildFragmentManager().findFragmentById(R.id.stickers_content_frame);
        assertFalse(before.canExport);
        assertFalse(before.exportButton.isShown());

        // "new stickers": the screen of the config's stickers, then "create stickers" makes them
        StickerJobs.tap(before.updateButton);
        final Intent newIntent = shadowOf(tab).getNextStartedActivity();
        final WANewStickersActivity newStickers = (WANewStickersActivity) Robolectric.buildActivity(
                Class.forName(newIntent.getComponent().getClassName()).asSubclass(WANewStickersActivity.class), newIntent).setup().get();
        final RecyclerView offered = newStickers.findViewById(R.id.recyclerView);
        StickerJobs.idleUntil("the offered stickers", () -> offered.getChildCount() == 3);
        StickerJobs.tap(newStickers.findViewById(R.id.create_stickers));
        assertTrue(newStickers.isFinishing());
        shadowOf(tab).receiveResult(newIntent, shadowOf(newStickers).getResultCode(), shadowOf(newStickers).getResultIntent());
        StickerJobs.idleUntil("the third sticker", () -> {
            final Fragment f = tabFragment.getChildFragmentManager().findFragmentById(R.id.stickers_content_frame);
            return f instanceof SNDStickersResultFragment && ((SNDStickersResultFragment) f).canExport;
        });
        final SNDStickersResultFragment result = (SNDStickersResultFragment)
                tabFragment.getChildFragmentManager().findFragmentById(R.id.stickers_content_frame);
        StickerJobs.idleUntil("the stickers' images", () -> {
            int shown = 0;
            for (int i = 0; i < result.recyclerView.getChildCount(); i++) {
                final ImageView icon = result.recyclerView.getChildAt(i).findViewById(android.R.id.icon);
                if (icon != null && icon.getDrawable() != null) shown++;
            }
            return shown == 3;
        });
        StickerJobs.screenshot(tab, "wa_stickers");

        StickerJobs.tap(result.exportButton);
        final Intent exportIntent = shadowOf(tab).getNextStartedActivity();
        final WAExportActivity export = (WAExportActivity) Robolectric.buildActivity(
                Class.forName(exportIntent.getComponent().getClassName()).asSubclass(WAExportActivity.class), exportIntent).setup().get();
        final RecyclerView grid = export.recyclerView;
        StickerJobs.idleUntil("the stickers and the counter", () -> grid.getChildCount() == 3
                && export.addStickerClient.whiteListed != null);
        assertEquals(3, export.selectedImages.size());

        // taking one away would leave 2: refused
        StickerJobs.tap(grid.getChildAt(0));
        assertEquals(3, export.selectedImages.size());
        assertNull(shadowOf(export).getNextStartedActivity());
        StickerJobs.screenshot(export, "wa_export");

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
                int index = 0;
                while (!config.stickers.get(index).emojis[0].equals(stickers.getString(1))) index++;
                final Uri asset = Uri.withAppendedPath(base, "stickers_asset/" + packId + "/" + file);
                assertEquals("image/webp", resolver.getType(asset));
                final CompletableFuture<Bitmap> read = CompletableFuture.supplyAsync(() -> {
                    try (InputStream in = resolver.openInputStream(asset)) {
                        return BitmapFactory.decodeStream(in);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
                StickerJobs.idleUntil("sticker file " + file, read::isDone);
                final Bitmap bitmap = read.get();
                assertEquals(512, bitmap.getWidth());
                final int pixel = bitmap.getPixel(256, 256), color = COLORS[index];
                assertTrue(file, Math.abs(Color.red(pixel) - Color.red(color)) < 24
                        && Math.abs(Color.green(pixel) - Color.green(color)) < 24
                        && Math.abs(Color.blue(pixel) - Color.blue(color)) < 24);
            }
        }
    }
}
