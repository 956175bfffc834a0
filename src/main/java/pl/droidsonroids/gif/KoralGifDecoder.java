package pl.droidsonroids.gif;

import android.graphics.Bitmap;

/** Holds a GIF handle, the bitmap its frames are rendered into and an optional frame to seek to. */
public class KoralGifDecoder {

    /** Will be used to store decoded frames */
    public final Bitmap bitmap;
    /**
     * The same handle is shared with the frame loader, and the resource decoder locks on it while
     * seeking.
     */
    public final GifInfoHandle gifInfoHandle;
    // frame to seek to before the next decode, or -1 to advance to the next frame
    public volatile int frameIndex = -1;

    public KoralGifDecoder(Bitmap bitmap, GifInfoHandle gifInfoHandle) {
        this.bitmap = bitmap;
        this.gifInfoHandle = gifInfoHandle;
    }
}
