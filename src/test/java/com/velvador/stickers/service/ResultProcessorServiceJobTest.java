package com.velvador.stickers.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.velvador.photostudio.TestPhotoLab;
import com.velvador.photostudio.activities.PhotoJobs;
import com.velvador.photostudio.services.Share;
import com.velvador.stickers.StickerJobs;
import com.velvador.stickers.controls.CollageView;
import com.velvador.stickers.controls.TextStickerDrawable;
import com.velvador.stickers.models.TextStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.concurrent.CompletableFuture;

/**
 * A sticker result rendered as the save flow (DownloadViewModel) hands it on: the editor's state,
 * Share.processSticker, ResultProcessorService.processCollage; the photo comes out at its own size
 * with the text drawn in the sticker's frame.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestPhotoLab.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultProcessorServiceJobTest {
    @Test
    public void stickerStateIsRenderedOntoThePhoto() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final File photo = StickerJobs.photo(new File(app.getCacheDir(), "result.png"), Color.BLUE);

        // the editor's state, as AbsEditorFragment.saveCollageState writes it
        final CollageView editor = new CollageView(app);
        editor.setImageDrawable(new BitmapDrawable(app.getResources(), BitmapFactory.decodeFile(photo.getPath())));
        editor.measure(View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(64, View.MeasureSpec.EXACTLY));
        editor.layout(0, 0, 64, 64);
        final TextStickerDrawable text = new TextStickerDrawable(app, "Hi", TextStyle.getDefaultTextStyle());
        text.textColor = Color.WHITE;
        text.textPaint.setColor(Color.WHITE);
        editor.centerSticker(text);
        editor.addSticker(text, false);
        final Bundle state = new Bundle();
        editor.saveState(state);

        final File out = new File(app.getCacheDir(), "saved.jpg");
        final CompletableFuture<Void> save = CompletableFuture.runAsync(() -> {
            try {
                Share.processSticker(app, CollageView.hasStickers(state), Uri.fromFile(photo), state, out, false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        PhotoJobs.idleUntil("the render", save::isDone);
        save.get();

        final Bitmap result = BitmapFactory.decodeFile(out.getPath());
        assertEquals(64, result.getWidth());
        assertEquals(64, result.getHeight());
        // light pixels only in the sticker's frame, the photo's blue around it
        final android.graphics.RectF frame = text.getRect();
        frame.inset(-2f / 64, -2f / 64);
        int inside = 0, outside = 0;
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                if (Color.red(result.getPixel(x, y)) < 128) continue;
                if (frame.contains((x + 0.5f) / 64, (y + 0.5f) / 64)) inside++;
                else outside++;
            }
        }
        assertNotEquals("the text is drawn", 0, inside);
        assertEquals("nothing outside the sticker", 0, outside);
        assertTrue(Color.blue(result.getPixel(0, 0)) > 200);
    }
}
