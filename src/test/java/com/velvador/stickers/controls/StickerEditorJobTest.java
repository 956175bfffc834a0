package com.velvador.stickers.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velvador.stickers.models.TextStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The editor job: a text sticker added the way "add text" does it, dragged by a touch, then rendered. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerEditorJobTest {

    private static void touch(View v, int action, float x, float y) {
        final long t = SystemClock.uptimeMillis();
        final MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.onTouchEvent(e);
        e.recycle();
    }

    @Test
    public void addedTextStickerFollowsDragAndIsDrawnThere() {
        final Application app = RuntimeEnvironment.getApplication();
        final CollageView view = new CollageView(app);
        final Bitmap image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLACK);
        view.setImageDrawable(new BitmapDrawable(app.getResources(), image));
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);

        // as AbsEditorFragment's add_text: center, add, focus
        final TextStickerDrawable sticker = new TextStickerDrawable(app, "Hello", TextStyle.getDefaultTextStyle());
        sticker.textColor = Color.WHITE;
        sticker.textPaint.setColor(Color.WHITE);
        view.centerSticker(sticker);
        view.addSticker(sticker, false);
        view.focusSticker(sticker, false);
        assertSame(sticker, view.getFocusedSticker());
        final RectF before = sticker.getRect();
        assertEquals(0.5f, before.centerX(), 1e-3f);

        // drag the sticker 40 px right and 20 px down (image fills 200x200 px: 1 relative = 200 px)
        final float x = 100, y = 100;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + 20, y + 10);
        touch(view, MotionEvent.ACTION_MOVE, x + 40, y + 20);
        touch(view, MotionEvent.ACTION_UP, x + 40, y + 20);

        final RectF after = sticker.getRect();
        assertEquals(before.left + 0.2f, after.left, 1e-3f);
        assertEquals(before.top + 0.1f, after.top, 1e-3f);
        assertEquals(before.width(), after.width(), 1e-3f);

        // rendered: the text's pixels now lie in the moved frame, none in the strip it left
        view.clearFocusedSticker();
        final Bitmap out = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        final int left = (int) (after.left * 200), right = (int) Math.ceil(after.right * 200);
        final int top = (int) (after.top * 200), bottom = (int) Math.ceil(after.bottom * 200);
        int inside = 0, outside = 0;
        for (int py = 0; py < 200; py++) {
            for (int px = 0; px < 200; px++) {
                if (Color.red(out.getPixel(px, py)) > 128) {
                    if (px >= left - 1 && px <= right + 1 && py >= top - 1 && py <= bottom + 1) inside++;
                    else outside++;
                }
            }
        }
        assertNotEquals("text drawn in the moved frame", 0, inside);
        assertEquals("nothing drawn outside the moved frame", 0, outside);
    }
}
