/*
 * A Glide Resource around a GifDrawable. get hands out drawables built on the shared decoded
 * state. getSize reports memory for Glide's cache accounting. recycle tears down the frame loader,
 * and initialize prepares the current frame for drawing.
 */
package com.velvador.photostudio.utils.glide;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;
import com.velvador.stickers.gif.GifDrawable;

import pl.droidsonroids.gif.KoralGifFrameLoader;

public class KoralGif$KoralGifDrawableResource implements Resource<GifDrawable>, Initializable {

    public GifDrawable drawable;

    public KoralGif$KoralGifDrawableResource(GifDrawable gifDrawable) {
        drawable = gifDrawable;
    }

    @NonNull
    @Override
    public Class<GifDrawable> getResourceClass() {
        return GifDrawable.class;
    }

    @NonNull
    @Override
    public GifDrawable get() {
        final GifDrawable.GifState state = drawable.state;
        // When state is present, each call returns a new GifDrawable built from the shared state
        // instead of the wrapped instance.
        return state != null ? new GifDrawable(state) : drawable;
    }

    @Override
    public int getSize() {
        final KoralGifFrameLoader frameLoader = drawable.state.frameLoader;
        // The native handle is read under its own monitor inside the loader.
        final long allocationByteCount = frameLoader.getAllocationByteCount();
        // The size is the native allocation plus the frame bitmap bytes. The long value is
        // narrowed to int before the addition.
        return (int) allocationByteCount + frameLoader.bitmapByteSize;
    }

    @Override
    public void recycle() {
        // Playback is stopped and the drawable is marked recycled before callbacks are dropped and
        // the frame bitmap goes back to the pool.
        drawable.stop();
        drawable.isRecycled = true;
        final KoralGifFrameLoader frameLoader = drawable.state.frameLoader;
        frameLoader.frameCallbacks.clear();
        final Bitmap frameBitmap = frameLoader.frameBitmap;
        if (frameBitmap != null) {
            frameLoader.bitmapPool.put(frameBitmap);
            frameLoader.frameBitmap = null;
        }
        frameLoader.running = false;
        // Each of the three delay targets is cleared through the loader's request manager and then
        // nulled, so its frame load is cancelled and not cleared a second time.
        final KoralGifFrameLoader.DelayTarget current = frameLoader.currentTarget;
        if (current != null) {
            frameLoader.requestManager.clear(current);
            frameLoader.currentTarget = null;
        }
        final KoralGifFrameLoader.DelayTarget next = frameLoader.nextTarget;
        if (next != null) {
            frameLoader.requestManager.clear(next);
            frameLoader.nextTarget = null;
        }
        final KoralGifFrameLoader.DelayTarget pending = frameLoader.pendingTarget;
        if (pending != null) {
            frameLoader.requestManager.clear(pending);
            frameLoader.pendingTarget = null;
        }
        frameLoader.recycleGifInfo();
        // The recycled flag is set only after the native GIF data has been freed.
        frameLoader.recycled = true;
    }

    @Override
    public void initialize() {
        // Glide runs this before handing the resource out. prepareToDraw lets the frame bitmap be
        // uploaded before its first draw.
        drawable.state.frameLoader.frameBitmap.prepareToDraw();
    }
}
