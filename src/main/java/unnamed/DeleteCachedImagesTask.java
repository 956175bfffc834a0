package unnamed;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.File;

import kotlin.jvm.functions.Function0;

/**
 * Background part of the easter egg "delete cached images" button: clears Glide's disk cache and
 * deletes the cached source JPEGs (JpegFilenameFilter).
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
            File[] files = new File(UtilsCommon.getCacheRoot(context), "source").listFiles(JpegFilenameFilter.INSTANCE);
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            return null;
        } catch (Throwable e) {
            return e;
        }
    }
}
