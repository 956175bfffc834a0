package com.velvador.stickers;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** What the sticker job tests share: photos they make, a user's tap. */
public final class StickerJobs {
    private StickerJobs() {
    }

    /** A solid square photo of the given colour, JPEG or PNG by the file's name. */
    public static File photo(File file, int color) throws IOException {
        file.getParentFile().mkdirs();
        final Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(file.getName().endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A finger's tap at the middle of the view, sent through the view's parent. */
    public static void tap(View view) {
        final int[] at = new int[2];
        final View root = view.getRootView();
        view.getLocationInWindow(at);
        final float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        final long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            final MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            root.dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
