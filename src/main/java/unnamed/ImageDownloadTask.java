/*
 * Runnable that calls ImageDownload.a on the thread that runs it. It passes the resulting Bitmap
 * to r on the completion source's task, or passes a caught Exception to q.
 */
package unnamed;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.ImageDownload;

import java.util.Objects;

public final class ImageDownloadTask implements Runnable {
    public final ImageDownload imageDownload;
    public final TaskCompletionSource completionSource;

    public ImageDownloadTask(ImageDownload imageDownload, TaskCompletionSource taskCompletionSource) {
        this.imageDownload = imageDownload;
        this.completionSource = taskCompletionSource;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ImageDownload imageDownload = this.imageDownload;
        TaskCompletionSource taskCompletionSource = completionSource;
        Objects.requireNonNull(imageDownload);
        try {
            // If a throws, r is never called, and control jumps straight to the catch.
            Bitmap bitmap = imageDownload.a();
            taskCompletionSource.a.r(bitmap);
        } catch (Exception e) {
            // Only Exception is caught. An Error escapes run, and neither r nor q is called.
            taskCompletionSource.a.q(e);
        }
    }
}
