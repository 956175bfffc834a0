/*
 * Plays a GIF by using Glide to render one frame at a time. The constructor parses the bytes into
 * a GifInfoHandle, renders the first frame into a pooled bitmap and wraps both in a
 * KoralGifDecoder. requestNextFrame loads that decoder through Glide into a DelayTarget, which
 * posts message 1 to a main-thread handler at the frame's due time. onFrameReady then makes it
 * currentTarget, notifies the callbacks, posts message 2 to clear the previous target and requests
 * the next frame. The running, rendering and recycled flags decide whether each step goes ahead.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.bumptech.glide.util.Util;

import java.util.ArrayList;
import java.util.List;

public class KoralGifFrameLoader {
    public final RequestManager requestManager;
    public final BitmapPool bitmapPool;
    public final Handler handler;
    public final KoralGifDecoder decoder;
    public final List<FrameCallback> frameCallbacks;
    public RequestBuilder<Bitmap> requestBuilder;
    public final GifInfoHandle gifInfo;
    public boolean running;
    public boolean rendering;
    public final boolean isSingleFrame;
    public DelayTarget pendingTarget;
    public boolean recycled;
    public Bitmap frameBitmap;
    public int bitmapByteSize, frameWidth, frameHeight;

    /**
     * w and h become the override size of every frame request; a GifIOException comes from parsing
     * the bytes.
     */
    public KoralGifFrameLoader(Glide glide, byte[] bytes, int w, int h) throws GifIOException {
        BitmapPool bitmapPool = glide.getBitmapPool();
        RequestManager requestManager = Glide.with(glide.getContext());
        GifInfoHandle gifInfo = new GifInfoHandle(bytes);
        // No disk cache and skipped memory cache force every frame request to decode again.
        RequestBuilder<Bitmap> requestBuilder = Glide.with(glide.getContext())
                .asBitmap()
                .apply(
                        RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).useAnimationPool(true).skipMemoryCache(true)
                                .override(w, h)
                );
        this.frameCallbacks = new ArrayList<>();
        this.requestManager = requestManager;
        // Posting on the main looper makes onFrameReady and target clearing run on the main
        // thread.
        this.handler = new Handler(Looper.getMainLooper(), new FrameLoaderCallback());
        this.bitmapPool = bitmapPool;
        this.requestBuilder = requestBuilder;
        this.gifInfo = gifInfo;
        // A GIF with one frame, or none, counts as single-frame, and requestNextFrame then never
        // schedules anything.
        this.isSingleFrame = getFrameCount() < 2;

        // The first frame is rendered here, so a frame exists before any request; its size and
        // byte count are cached in the fields below.
        this.frameBitmap = bitmapPool.get(gifInfo.getWidth(), gifInfo.getHeight(), Bitmap.Config.ARGB_8888);
        this.frameBitmap.setHasAlpha(!gifInfo.isOpaque());
        gifInfo.renderFrame(frameBitmap);
        this.bitmapByteSize = Util.getBitmapByteSize(frameBitmap);
        this.frameWidth = frameBitmap.getWidth();
        this.frameHeight = frameBitmap.getHeight();
        this.decoder = new KoralGifDecoder(frameBitmap,gifInfo);
    }

    /** Bytes the native decoder holds for this GIF. */
    public long getAllocationByteCount() {
        return gifInfo.getAllocationByteCount();
    }

    /** Frees the native decoder. */
    public void recycleGifInfo() {
        gifInfo.recycle();
    }

    public int getFrameCount() {
        return gifInfo.getNumberOfFrames();
    }

    /**
     * Only one frame request is in flight at a time: rendering blocks a second one until
     * onFrameReady resets it.
     */
    public final void requestNextFrame() {
        if (!running || rendering || isSingleFrame) {
            return;
        }
        // A frame that arrived while playback was stopped is delivered now instead of being
        // decoded again.
        if (pendingTarget != null) {
            DelayTarget temp = pendingTarget;
            pendingTarget = null;
            onFrameReady(temp);
            return;
        }
        rendering = true;
        // The delay is the current frame's duration. For example, an uptime of 1000 ms and a 100
        // ms duration give a target time of 1100 ms.
        int delay = gifInfo.getFrameDuration(gifInfo.getCurrentFrameIndex());//next frame delay
        long targetTime = SystemClock.uptimeMillis() + delay;
        // the requested seek frame if one is set, else the frame after the current one
        nextTarget = new DelayTarget(handler, decoder.frameIndex < 0
                ? (decoder.gifInfoHandle.getCurrentFrameIndex() + 1) % decoder.gifInfoHandle.getNumberOfFrames()
                : decoder.frameIndex, targetTime);
        // a random signature keeps every frame request out of the cache
        requestBuilder.apply(RequestOptions.signatureOf(new ObjectKey(Math.random()))).load(decoder).into(nextTarget);
    }

    public DelayTarget nextTarget;
    public DelayTarget currentTarget;

    /**
     * Runs on the handler for message 1, or directly when a pending frame is resumed.
     */
    public void onFrameReady(DelayTarget delayTarget) {
        rendering = false;
        // After recycling, the frame is never shown, and its target is cleared through message 2.
        if (recycled) {
            this.handler.obtainMessage(2, delayTarget).sendToTarget();
            return;
        }

        // Kept for the next requestNextFrame, which delivers it right away.
        if (!running) {
            pendingTarget = delayTarget;
            return;
        }

        // A cleared target has a null resource, so no callback fires, but the next frame is still
        // requested.
        if (delayTarget.resource != null) {
            DelayTarget previous = currentTarget;
            currentTarget = delayTarget;
            // Iterating from the end lets a callback remove itself from the list without the loop
            // skipping another callback.
            for (int i = frameCallbacks.size() - 1; i >= 0; i--) {
                FrameCallback cb = frameCallbacks.get(i);
                cb.onFrameAvailable();
            }
            // The previous target is cleared only after currentTarget has moved to the new frame.
            if (previous != null) {
                handler.obtainMessage(2, previous).sendToTarget();
            }
        }
        requestNextFrame();
    }
    /**
     * A Glide target that holds one decoded frame and delays its delivery to the frame's due time.
     * Integer.MIN_VALUE is Glide's Target.SIZE_ORIGINAL, and the request's override sets the
     * actual size.
     */
    public static class DelayTarget extends CustomTarget {
        public final Handler handler;
        public final int frameIndex;
        public final long targetTimeMillis;
        public Bitmap resource;

        public DelayTarget(Handler handler, int index, long targetTimeMillis) {
            super(Integer.MIN_VALUE, Integer.MIN_VALUE);
            this.handler = handler;
            this.frameIndex = index;
            this.targetTimeMillis = targetTimeMillis;
        }

        @Override
        public void onResourceReady(Object resource, Transition transition) {
            this.resource = (Bitmap) resource;
            Message msg = handler.obtainMessage(1, this);
            handler.sendMessageAtTime(msg, targetTimeMillis);
        }

        @Override
        public void onLoadCleared(Drawable placeholder) {
            this.resource = null;
        }
    }

    public interface FrameCallback {
        void onFrameAvailable();
    }
    /**
     * Message 1 delivers a ready frame and returns true. Message 2 clears a target in Glide and,
     * like any other code, returns false.
     */
    public class FrameLoaderCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                DelayTarget target = (DelayTarget) msg.obj;
                onFrameReady(target);
                return true;
            } else if (msg.what == 2) {
                DelayTarget target = (DelayTarget) msg.obj;
                requestManager.clear(target);
            }
            return false;
        }
    }
}
