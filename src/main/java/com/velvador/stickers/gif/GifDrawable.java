package com.velvador.stickers.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

import java.io.IOException;

import pl.droidsonroids.gif.KoralGifFrameLoader;

/**
 * An animated GIF decoded by android-gif-drawable's native decoder: a {@link KoralGifFrameLoader}
 * requests the frames through Glide and this drawable shows the current one. Drawables made from
 * the same {@link GifState} share the frames, and each one animates while it is started.
 */
public class GifDrawable extends Drawable implements Animatable, KoralGifFrameLoader.FrameCallback {

    /** What copies of the drawable share: the frame loader. */
    public static class GifState extends ConstantState {
        public final KoralGifFrameLoader frameLoader;

        public GifState(KoralGifFrameLoader frameLoader) {
            this.frameLoader = frameLoader;
        }

        @NonNull
        @Override
        public Drawable newDrawable() {
            return new GifDrawable(this);
        }

        @Override
        public int getChangingConfigurations() {
            return 0;
        }
    }

    public final GifState state;
    public boolean isRunning;
    public boolean isStarted;
    public boolean isRecycled;
    public boolean isVisible = true;
    private boolean applyGravity;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Rect destRect = new Rect();

    /** Decodes the GIF in the bytes; its frames are rendered at the GIF's own size. */
    public GifDrawable(Context context, byte[] bytes) throws IOException {
        this(new GifState(new KoralGifFrameLoader(Glide.get(context), bytes, Integer.MIN_VALUE, Integer.MIN_VALUE)));
    }

    public GifDrawable(GifState state) {
        this.state = state;
    }

    /** The frame on screen: the last frame delivered, or the first one. */
    public Bitmap getCurrentFrame() {
        final KoralGifFrameLoader loader = state.frameLoader;
        final KoralGifFrameLoader.DelayTarget current = loader.currentTarget;
        return current != null && current.resource != null ? current.resource : loader.frameBitmap;
    }

    public int getFrameCount() {
        return state.frameLoader.getFrameCount();
    }

    @Override
    public void start() {
        isStarted = true;
        startRunning();
    }

    @Override
    public void stop() {
        isStarted = false;
        stopRunning();
    }

    @Override
    public boolean isRunning() {
        return isRunning;
    }

    private void startRunning() {
        if (isRecycled || isRunning || !isVisible) return;
        final KoralGifFrameLoader loader = state.frameLoader;
        if (loader.getFrameCount() <= 1) {
            invalidateSelf();
            return;
        }
        isRunning = true;
        if (!loader.frameCallbacks.contains(this)) {
            loader.frameCallbacks.add(this);
        }
        if (!loader.running) {
            loader.running = true;
            loader.requestNextFrame();
        }
        invalidateSelf();
    }

    private void stopRunning() {
        isRunning = false;
        final KoralGifFrameLoader loader = state.frameLoader;
        loader.frameCallbacks.remove(this);
        if (loader.frameCallbacks.isEmpty()) {
            loader.running = false;
        }
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        isVisible = visible;
        if (!visible) {
            stopRunning();
        } else if (isStarted) {
            startRunning();
        }
        return super.setVisible(visible, restart);
    }

    @Override
    public void onFrameAvailable() {
        if (getCallback() == null) {
            // nobody shows this drawable any more
            stop();
            return;
        }
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return state.frameLoader.frameWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return state.frameLoader.frameHeight;
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        super.onBoundsChange(bounds);
        applyGravity = true;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        if (isRecycled) return;
        if (applyGravity) {
            destRect.set(getBounds());
            applyGravity = false;
        }
        final Bitmap frame = getCurrentFrame();
        if (frame != null && !frame.isRecycled()) {
            canvas.drawBitmap(frame, null, destRect, paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }

    @Override
    public ConstantState getConstantState() {
        return state;
    }
}
