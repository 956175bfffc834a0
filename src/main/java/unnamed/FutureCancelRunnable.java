/*
 * Cancels the wrapped ListenableFuture when run, passing true so that a task already running may
 * be interrupted.
 */
package unnamed;

import com.google.common.util.concurrent.ListenableFuture;

public final class FutureCancelRunnable implements Runnable {
    public final ListenableFuture future;

    public FutureCancelRunnable(ListenableFuture listenableFuture) {
        this.future = listenableFuture;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.future.cancel(true);
    }
}
