package unnamed;

import com.velvador.photostudio.services.processing.TemplateProcessingSplitTask;

import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One pool worker: takes processing tasks from the shared queue and steps each to its end. When
 * the thread that waits for the pool is interrupted, the pool is stopped and this worker ends with
 * InterruptedException. finished counts the tasks done, out of total; each done task then goes to
 * onTaskFinished.
 */
public class SplitTaskRunner implements Callable<Void> {
    public final Queue<TemplateProcessingSplitTask> queue;
    public final Thread waitingThread;
    public final ExecutorService executor;
    public final AtomicInteger finished;
    public final int total;

    public SplitTaskRunner(Queue<TemplateProcessingSplitTask> queue, Thread waitingThread, ExecutorService executor,
                           AtomicInteger finished, int total) {
        this.queue = queue;
        this.waitingThread = waitingThread;
        this.executor = executor;
        this.finished = finished;
        this.total = total;
    }

    @Override
    public Void call() throws Exception {
        TemplateProcessingSplitTask task;
        while ((task = queue.poll()) != null) {
            while (!task.isFinished()) {
                if (waitingThread.isInterrupted() || Thread.currentThread().isInterrupted()) {
                    executor.shutdownNow();
                    throw new InterruptedException();
                }
                task.processState();
            }
            finished.incrementAndGet();
            onTaskFinished(task);
        }
        return null;
    }

    protected void onTaskFinished(TemplateProcessingSplitTask task) {
    }
}
