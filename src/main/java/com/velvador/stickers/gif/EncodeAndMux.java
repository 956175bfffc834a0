package com.velvador.stickers.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.velvador.stickers.controls.ClipPainter;
import com.velvador.stickers.controls.StickerDrawable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Encodes frames into an H.264 MP4 file with MediaCodec and MediaMuxer. {@link #encodePainter}
 * records a painter being drawn over an image, stroke by stroke, as it plays back on screen.
 */
public class EncodeAndMux {
    public static final int FRAME_RATE = 30;
    private static final int MAX_SIDE = 1280;
    private static final int BIT_RATE_PER_PIXEL = 4;
    private static final long TIMEOUT_US = 10000L;

    public interface ProgressCallback {
        /** Progress in milliseconds of the painter's playback. */
        void onProgress(int progress);

        boolean isCancelled();
    }

    /**
     * Records the painter's playback over the image: one frame per 1/30 s of its total duration,
     * followed by holdMillis of the finished picture. The stickers, if any, are drawn on every
     * frame over the painting. Stops early, leaving a partial file, when the callback is
     * cancelled.
     */
    public void encodePainter(ClipPainter painter, int holdMillis, Bitmap image, String outputPath,
                              List<StickerDrawable> stickers, ProgressCallback callback) throws IOException {
        final int duration = Math.max(0, painter.getTotalDuration());
        final int totalMillis = duration + Math.max(0, holdMillis);
        final int frames = Math.max(1, totalMillis * FRAME_RATE / 1000);
        final float scale = Math.min(1f, MAX_SIDE / (float) Math.max(image.getWidth(), image.getHeight()));
        final int width = even(image.getWidth() * scale);
        final int height = even(image.getHeight() * scale);
        final Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(frame);
        final Matrix matrix = new Matrix();
        matrix.setScale(width, height);
        final Matrix inverse = new Matrix();
        matrix.invert(inverse);
        final PointF size = new PointF(width, height);
        final Integer savedLimit = painter.playbackTime;
        final Encoder encoder = new Encoder(outputPath, width, height, FRAME_RATE);
        try {
            for (int i = 0; i < frames; i++) {
                if (callback != null && callback.isCancelled()) break;
                final int time = Math.min(duration, i * 1000 / FRAME_RATE);
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(image, null, new android.graphics.RectF(0, 0, width, height), null);
                painter.playbackTime = time;
                painter.draw(canvas, matrix, matrix, matrix);
                if (stickers != null) {
                    for (StickerDrawable sticker : stickers) {
                        sticker.draw(canvas, matrix, inverse, size);
                    }
                }
                encoder.addFrame(frame);
                if (callback != null) callback.onProgress(time);
            }
        } finally {
            painter.playbackTime = savedLimit;
            encoder.finish();
            frame.recycle();
        }
    }

    static int even(float value) {
        return Math.max(2, ((int) value) & ~1);
    }

    /**
     * Feeds ARGB bitmaps of a fixed size to an H.264 encoder as YUV 4:2:0 images and muxes the
     * output into an MP4 file. Frames are spaced by the frame rate unless a duration is given.
     */
    public static class Encoder {
        private final MediaCodec codec;
        private final MediaMuxer muxer;
        private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        private final int width;
        private final int height;
        private final int frameRate;
        private int track = -1;
        private boolean muxerStarted;
        private long presentationUs;
        private int[] argb;

        public Encoder(String outputPath, int width, int height, int frameRate) throws IOException {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            final MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            format.setInteger(MediaFormat.KEY_BIT_RATE, Math.max(500_000, width * height * BIT_RATE_PER_PIXEL));
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }

        public void addFrame(Bitmap bitmap) {
            addFrame(bitmap, 1000 / frameRate);
        }

        /** Adds the bitmap, shown for durationMs. */
        public void addFrame(Bitmap bitmap, int durationMs) {
            int index;
            while ((index = codec.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                drain(false);
            }
            final Image image = codec.getInputImage(index);
            // A codec that gives no Image takes planar YUV 4:2:0 (I420) in its input buffer.
            fillImage(image, image == null ? codec.getInputBuffer(index) : null, bitmap);
            codec.queueInputBuffer(index, 0, width * height * 3 / 2, presentationUs, 0);
            presentationUs += Math.max(1, durationMs) * 1000L;
            drain(false);
        }

        public void finish() {
            try {
                int index;
                while ((index = codec.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                    drain(false);
                }
                codec.queueInputBuffer(index, 0, 0, presentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(true);
            } finally {
                codec.stop();
                codec.release();
                if (muxerStarted) {
                    muxer.stop();
                }
                muxer.release();
            }
        }

        private void drain(boolean endOfStream) {
            while (true) {
                final int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) return;
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                    muxerStarted = true;
                } else if (index >= 0) {
                    final ByteBuffer data = codec.getOutputBuffer(index);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        info.size = 0;
                    }
                    if (info.size > 0 && muxerStarted && data != null) {
                        data.position(info.offset);
                        data.limit(info.offset + info.size);
                        muxer.writeSampleData(track, data, info);
                    }
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
                }
            }
        }

        /**
         * Converts the ARGB bitmap (BT.601) into the codec's YUV 4:2:0 image, whatever its layout,
         * or without an image into the planar buffer.
         */
        private void fillImage(Image image, ByteBuffer planar, Bitmap bitmap) {
            if (argb == null) argb = new int[width * height];
            bitmap.getPixels(argb, 0, width, 0, 0, width, height);
            final Image.Plane[] planes = image != null ? image.getPlanes() : null;
            for (int p = 0; p < 3; p++) {
                final int shift = p == 0 ? 0 : 1;
                final int w = width >> shift;
                final int h = height >> shift;
                final ByteBuffer buffer = planes != null ? planes[p].getBuffer()
                        : ((ByteBuffer) planar.duplicate().position(p == 0 ? 0 : width * height + (p - 1) * w * h)).slice();
                final int rowStride = planes != null ? planes[p].getRowStride() : w;
                final int pixelStride = planes != null ? planes[p].getPixelStride() : 1;
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        final int c = argb[(y << shift) * width + (x << shift)];
                        final int r = (c >> 16) & 0xff;
                        final int g = (c >> 8) & 0xff;
                        final int b = c & 0xff;
                        final int value;
                        if (p == 0) {
                            value = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                        } else if (p == 1) {
                            value = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                        } else {
                            value = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                        }
                        buffer.put(y * rowStride + x * pixelStride, (byte) Math.max(0, Math.min(255, value)));
                    }
                }
            }
        }
    }
}
