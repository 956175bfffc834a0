package com.velvador.stickers.loaders;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.loader.content.Loader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A Loader that runs {@link #loadInBackground()} off the main thread and delivers the result on
 * it, like AsyncTaskLoader. A forced load cancels the one in flight; the result of a cancelled
 * load goes to {@link #onCanceled(Object)} instead of being delivered.
 */
public abstract class BasicCoroutineLoader<D> extends Loader<D> {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        final Thread t = new Thread(r, "VM-Loader");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** The application context. */
    public final Context context;
    private Task current;

    private final class Task implements Runnable {
        volatile boolean canceled;
        Future<?> future;

        @Override
        public void run() {
            D data = null;
            Throwable error = null;
            try {
                if (!canceled) data = loadInBackground();
            } catch (Throwable e) {
                error = e;
            }
            final D result = data;
            final Throwable failure = error;
            MAIN.post(() -> finish(this, result, failure));
        }
    }

    public BasicCoroutineLoader(@NonNull Context context) {
        super(context);
        this.context = context.getApplicationContext();
    }

    /** Runs on a background thread. */
    public abstract D loadInBackground();

    /** The result of a cancelled load; release what it holds. */
    public void onCanceled(D data) {
    }

    public boolean isLoadInBackgroundCanceled() {
        final Task task = current;
        return task != null && task.canceled;
    }

    @Override
    protected void onForceLoad() {
        super.onForceLoad();
        cancelTask();
        final Task task = new Task();
        current = task;
        task.future = EXECUTOR.submit(task);
    }

    @Override
    protected boolean onCancelLoad() {
        return cancelTask();
    }

    private boolean cancelTask() {
        final Task task = current;
        if (task == null) return false;
        task.canceled = true;
        if (task.future != null) task.future.cancel(true);
        current = null;
        return true;
    }

    private void finish(Task task, D data, Throwable error) {
        if (task.canceled || task != current) {
            onCanceled(data);
            return;
        }
        current = null;
        if (error != null) {
            error.printStackTrace();
            deliverResult(null);
            return;
        }
        if (isAbandoned()) {
            onCanceled(data);
        } else {
            deliverResult(data);
        }
    }
}
