package unnamed;

import android.content.Context;

import com.bumptech.glide.Glide;

import kotlin.jvm.functions.Function0;

/**
 * Background part of the easter egg "delete cached images" button: clears Glide's disk cache.
 * Returns the error, or null when the cache was cleared.
 */
public final class DeleteCachedImagesTask implements Function0<Throwable> {
    public final Context context;

    public DeleteCachedImagesTask(Context context) {
        this.context = context;
    }

    @Override
    public Throwable invoke() {
        try {
            Glide.get(context).clearDiskCache();
            return null;
        } catch (Throwable e) {
            return e;
        }
    }
}
