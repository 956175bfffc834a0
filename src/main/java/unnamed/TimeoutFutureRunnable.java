/*
 * Submits a timeout task for a listenable future to an executor. When run, it hands a
 * TimeoutFutureTask built from the stored future, completer and timeout in milliseconds to that
 * executor. The task therefore runs there and not on the thread that ran this runnable.
 */
package unnamed;

import androidx.concurrent.futures.CallbackToFutureAdapter$Completer;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

public final class TimeoutFutureRunnable implements Runnable {
    public final Executor executor;
    public final ListenableFuture future;
    public final CallbackToFutureAdapter$Completer completer;
    public final long timeoutMillis;

    public TimeoutFutureRunnable(Executor executor, ListenableFuture future, CallbackToFutureAdapter$Completer completer, long timeoutMillis) {
        this.executor = executor;
        this.future = future;
        this.completer = completer;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public final void run() {
        Executor executor = this.executor;
        ListenableFuture future = this.future;
        CallbackToFutureAdapter$Completer completer = this.completer;
        long timeoutMillis = this.timeoutMillis;
        executor.execute(new TimeoutFutureTask(future, completer, timeoutMillis));
    }
}
