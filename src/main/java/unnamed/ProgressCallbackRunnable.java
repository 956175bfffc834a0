/*
 * Runnable that passes one progress update, the stored progress and total, to a Graph request
 * callback, which must be an OnProgressCallback or the cast fails.
 */
package unnamed;

import com.facebook.GraphRequest;

public final class ProgressCallbackRunnable implements Runnable {
    public final GraphRequest.Callback callback;
    public final long progress;
    public final long total;

    public ProgressCallbackRunnable(GraphRequest.Callback callback2, long progress2, long total2) {
        this.callback = callback2;
        this.progress = progress2;
        this.total = total2;
    }

    @Override
    public final void run() {
        ((GraphRequest.OnProgressCallback) this.callback).onProgress(this.progress, this.total);
    }
}
