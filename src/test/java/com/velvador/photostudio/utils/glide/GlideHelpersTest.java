package com.velvador.photostudio.utils.glide;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.velvador.stickers.models.Size;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideHelpersTest {

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void imageSizeIsReadFromTheHeaderOnly() throws Exception {
        Options options = new Options();
        SizeModel$OptionsSizeResourceTranscoder transcoder = new SizeModel$OptionsSizeResourceTranscoder();
        Resource<BitmapFactory.Options> fromStream = new SizeModel$InputStreamSizeDecoder()
                .decode(new ByteArrayInputStream(png(640, 480)), 0, 0, options);
        assertEquals(new Size(640, 480), transcoder.transcode(fromStream, options).get());
        // (The File decoder is left out: BitmapFactory.decodeFile needs java.io opened to Robolectric.)
    }

    @Test
    public void maskPreviewKeepsOnlyTheAlphaOfTheMask() {
        Bitmap mask = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        mask.setPixel(0, 0, Color.argb(128, 255, 0, 0));
        mask.setPixel(3, 1, Color.argb(255, 0, 0, 255));
        Bitmap preview = new MaskPreviewTransformation().transform(RuntimeEnvironment.getApplication(),
                BitmapResource.obtain(mask, new BitmapPoolAdapter()), 100, 100).get();
        assertEquals(Bitmap.Config.ALPHA_8, preview.getConfig());
        assertEquals(4, preview.getWidth());
        assertEquals(2, preview.getHeight());
        assertEquals(128, Color.alpha(preview.getPixel(0, 0)));
        assertEquals(255, Color.alpha(preview.getPixel(3, 1)));
        assertEquals(0, Color.alpha(preview.getPixel(1, 0)));
    }
}
