package com.velvador.stickers.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;

import java.io.IOException;

/**
 * Converts an animated GIF into an MP4 video (H.264), frame by frame with each frame's own
 * duration, for the apps that share videos but not GIFs. Runs on the calling thread and returns
 * when the file is written.
 */
public class GifToMp4Converter {
    private static final int MAX_SIDE = 1280;

    public void generateMP4Async(Context context, Uri gifUri, String outputPath) throws IOException {
        generateMP4(context, gifUri, outputPath, MAX_SIDE, MAX_SIDE);
    }

    /** Like generateMP4Async, the video fitted into maxWidth x maxHeight. */
    public void generateMP4(Context context, Uri gifUri, String outputPath, int maxWidth, int maxHeight) throws IOException {
        final pl.droidsonroids.gif.GifDrawable gif = new pl.droidsonroids.gif.GifDrawable(context.getContentResolver(), gifUri);
        try {
            final float scale = Math.min(1f, Math.min(maxWidth / (float) gif.getIntrinsicWidth(), maxHeight / (float) gif.getIntrinsicHeight()));
            final int width = EncodeAndMux.even(gif.getIntrinsicWidth() * scale);
            final int height = EncodeAndMux.even(gif.getIntrinsicHeight() * scale);
            final Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(frame);
            final RectF dst = new RectF(0, 0, width, height);
            final EncodeAndMux.Encoder encoder = new EncodeAndMux.Encoder(outputPath, width, height, EncodeAndMux.FRAME_RATE);
            try {
                final int count = Math.max(1, gif.getNumberOfFrames());
                for (int i = 0; i < count; i++) {
                    final Bitmap source = gif.seekToFrameAndGet(i);
                    canvas.drawColor(Color.WHITE);
                    canvas.drawBitmap(source, null, dst, null);
                    // GIF players show frames with no delay for 100 ms
                    final int duration = gif.getFrameDuration(i);
                    encoder.addFrame(frame, duration > 10 ? duration : 100);
                }
            } finally {
                encoder.finish();
                frame.recycle();
            }
        } finally {
            gif.recycle();
        }
    }
}
