package com.velvador.photostudio.utils.glide;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;
import com.velvador.stickers.gif.GifDrawable;

import pl.droidsonroids.gif.GifInfoHandle;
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
        // Each call wraps the shared state in a fresh drawable, so every view animates on its own.
        // Without state, the original drawable is returned.
        final GifDrawable.GifState state = drawable.state;
        return state != null ? new GifDrawable(state) : drawable;
    }

    @Override
    public int getSize() {
        // Assumes state is present. The native count is read under the handle's lock and narrowed
        // from long to int before frameLoader.p is added.
        final KoralGifFrameLoader frameLoader = drawable.state.frameLoader;
        final GifInfoHandle handle = frameLoader.a;
        final long allocationByteCount;
        // The native handle is guarded by its own monitor
        synchronized (handle) {
            allocationByteCount = GifInfoHandle.getAllocationByteCount(handle.a);
        }
        return (int) allocationByteCount + frameLoader.p;
    }

    @Override
    public void recycle() {
        // The drawable is stopped and flagged before the loader is torn down. Each reference is
        // nulled right after it is released, so nothing is released twice.
        drawable.stop();
        drawable.isRecycled = true;
        final KoralGifFrameLoader frameLoader = drawable.state.frameLoader;
        frameLoader.d.clear();
        final Bitmap frameBitmap = frameLoader.n;
        if (frameBitmap != null) {
            frameLoader.g.d(frameBitmap);
            frameLoader.n = null;
        }
        frameLoader.h = false;
        final KoralGifFrameLoader.DelayTarget current = frameLoader.k;
        if (current != null) {
            frameLoader.f.p(current);
            frameLoader.k = null;
        }
        final KoralGifFrameLoader.DelayTarget next = frameLoader.m;
        if (next != null) {
            frameLoader.f.p(next);
            frameLoader.m = null;
        }
        final KoralGifFrameLoader.DelayTarget pending = frameLoader.o;
        if (pending != null) {
            frameLoader.f.p(pending);
            frameLoader.o = null;
        }
        frameLoader.a.i();
        frameLoader.l = true;
    }

    @Override
    public void initialize() {
        // Requires the loader's frame bitmap to be present. recycle sets it to null, so this must
        // not run after recycle.
        drawable.state.frameLoader.n.prepareToDraw();
    }
}
