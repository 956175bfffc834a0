package com.velvador.stickers.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
// A plain Application until the app's own (PhotoLab) is in the build.
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SizeAndLayoutTest {

    @Test
    public void sizeIsReadFromWxHText() {
        assertEquals(new Size(640, 480), Size.parse("640x480"));
        assertEquals(new SizeF(3, 4), SizeF.parse("3x4"));
        assertNull(Size.parse("640"));
        assertNull(Size.parse("axb"));
        assertNull(Size.parse(null));
    }

    @Test
    public void layoutShrinksItsLongerSideToTheLimitKeepingTheRatio() {
        assertEquals(new Size(1920, 1440), new Layout(4000, 3000, 1920).getSize());
        assertEquals(new Size(1440, 1920), new Layout(3000, 4000, 1920).getSize());
        assertEquals(new Size(800, 600), new Layout(800, 600, 1920).getSize());
        assertEquals(2f, new Layout(400, 200).getRatio(), 0f);
        assertEquals(-1f, new Layout(0, 200).getRatio(), 0f);
    }

    @Test
    public void targetSizeStrategyLaysOutForcedSizeOrRatio() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(new Size(1920, 1440), new TargetSizeStrategy(false, 0, 1920, 4000, 3000).getLayout(app, null, 1000).getSize());

        assertEquals(new Size(2000, 1000), new TargetSizeStrategy(2f).getLayout(app, null, 1000).getSize());
        assertEquals(new Size(500, 1000), new TargetSizeStrategy(0.5f, 1000).getLayout(app, null, 1000).getSize());
        // An image that can't be read is laid out as a square.
        assertEquals(new Size(1000, 1000), TargetSizeStrategy.DEFAULT
                .getLayout(app, Uri.parse("file:///nowhere.jpg"), 1000).getSize());
    }

    @Test
    public void defaultStrategyKeepsTheImageSizeUnlessUpscaledByHalfAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), "bg.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.fromFile(file);
        assertEquals(new Size(2000, 1000), TargetSizeStrategy.DEFAULT.getLayout(app, uri, 1000).getSize());
        assertEquals(new Size(1000, 500), TargetSizeStrategy.DEFAULT.getLayout(app, uri, 600).getSize());
        assertEquals(new Size(1000, 500), TargetSizeStrategy.USE_BACKGROUND_SIZE.getLayout(app, uri, 1000).getSize());
    }
}
