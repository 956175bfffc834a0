package com.velvador.stickers.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Where a sticker's picture and preview are found: built-in assets or the downloaded pack folder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UriHelperTest {

    @Test
    public void builtInStickersComeFromAssetsAndOthersFromThePackFolder() {
        Application app = RuntimeEnvironment.getApplication();
        Uri heart = UriHelper.buildStickerUri("popular", "heart");
        assertEquals("sticker://popular/heart", heart.toString());
        assertEquals("file:///android_asset/sticker/popular/1000/heart.png", UriHelper.resolveStickerUri(app, heart).toString());
        assertEquals("file:///android_asset/sticker/popular/preview/heart.png", UriHelper.getPreviewUri(app, heart).toString());

        Uri cat = UriHelper.buildStickerUri("animals", "cat");
        File preview = new File(UriHelper.getPreviewUri(app, cat).getPath());
        assertEquals("cat.png", preview.getName());
        assertEquals("animals", preview.getParentFile().getName());
        assertEquals("sticker_preview", preview.getParentFile().getParentFile().getName());
        assertEquals(new File(UriHelper.getStickerDir(app, "animals", false), "cat.png"), UriHelper.getStickerFile(app, cat));

        Uri photo = Uri.parse("content://media/external/images/1");
        assertEquals(photo, UriHelper.resolveStickerUri(app, photo));
    }

    @Test
    public void packCountsAsDownloadedOnceItHoldsTheWantedFiles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(UriHelper.hasEnoughStickerFiles(app, "watermark", 100, false));
        assertFalse(UriHelper.hasEnoughStickerFiles(app, "animals", 2, false));
        File dir = UriHelper.getStickerDir(app, "animals", false);
        assertTrue(new File(dir, "cat.png").createNewFile());
        assertFalse(UriHelper.hasEnoughStickerFiles(app, "animals", 2, false));
        assertTrue(new File(dir, "dog.png").createNewFile());
        assertTrue(UriHelper.hasEnoughStickerFiles(app, "animals", 2, false));
        assertFalse(UriHelper.hasEnoughStickerFiles(app, "animals", 2, true));
    }
}
