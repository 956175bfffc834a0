package unnamed;

import android.content.Context;

import com.velvador.photostudio.fragments.HighLoadWebBannerFragment;

import java.io.File;

/**
 * Deletes the folder the banner placement was unpacked into, once the banner fragment is gone.
 * The folder is read when the runnable is made, on the main thread.
 */
public final class BannerCleanupRunnable implements Runnable {
    public final Context context;
    public final String folder;

    public BannerCleanupRunnable(HighLoadWebBannerFragment fragment, Context context) {
        this.context = context;
        this.folder = fragment.placementResult != null ? fragment.placementResult.folder : null;
    }

    @Override
    public void run() {
        if (folder != null) delete(new File(folder));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }
}
