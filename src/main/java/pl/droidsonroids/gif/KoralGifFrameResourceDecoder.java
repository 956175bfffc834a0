/*
 * A Glide ResourceDecoder that turns a KoralGifDecoder into a Bitmap resource. It either seeks to
 * the requested frame or advances by one frame in the decoder's own bitmap, then copies that
 * bitmap into a bitmap from the pool. The copy is what Glide gets, so the decoder can render the
 * next frame while the copy is shown.
 */
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.io.IOException;

public class KoralGifFrameResourceDecoder implements ResourceDecoder{
    public final BitmapPool bitmapPool;

    public KoralGifFrameResourceDecoder(BitmapPool bitmapPool) {
        this.bitmapPool = bitmapPool;
    }

    @Override
    public boolean handles(Object source, Options options) throws IOException {
        // The cast throws ClassCastException for any other source type, and every KoralGifDecoder
        // is accepted.
        KoralGifDecoder koralGifDecoder = (KoralGifDecoder) source;
        return true;
    }

    @Override
    public Resource decode(Object source, int width, int height, Options options) throws IOException {
        KoralGifDecoder koralGifDecoder = (KoralGifDecoder) source;
        if (koralGifDecoder.frameIndex >= 0){
            GifInfoHandle gifInfoHandle = koralGifDecoder.gifInfoHandle;
            // The index wraps around the frame count; for example, index 7 in a 5-frame GIF seeks
            // to frame 2.
            int frameIndex = koralGifDecoder.frameIndex%koralGifDecoder.gifInfoHandle.getNumberOfFrames();
            Bitmap bitmap = koralGifDecoder.bitmap;
            synchronized (gifInfoHandle) {
                gifInfoHandle.seekToFrame(frameIndex, bitmap);
            }
            // Resetting to -1 makes the next decode advance by one frame instead of seeking again.
            koralGifDecoder.frameIndex = -1;
        } else {
            koralGifDecoder.gifInfoHandle.renderFrame(koralGifDecoder.bitmap);
        }
            final Bitmap recycled = koralGifDecoder.bitmap;
            final Bitmap b = bitmapPool.get(recycled.getWidth(),recycled.getHeight(),Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            canvas.drawBitmap(recycled,0,0,null);
            // BitmapResource returns the copy to the pool when Glide recycles it.
            return BitmapResource.obtain(b,bitmapPool);
    }
}
