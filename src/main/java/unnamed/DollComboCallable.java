package unnamed;

import com.velvador.photostudio.doll.DollProcessor;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.services.processing.TemplateProcessingSplitTask;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One pool worker of the doll combo processing: takes combos from the shared queue and steps each
 * to its end. A result is put into dest under the combo id and the callback, when set, is told.
 * When the waiting thread is interrupted, the pool is stopped and this worker ends.
 */
public final class DollComboCallable extends SplitTaskRunner {
    public final Map<Integer, ProcessingResultEvent> dest;
    public final DollProcessor.OnReadyCallback callback;

    public DollComboCallable(Queue<TemplateProcessingSplitTask> queue, Thread waitingThread, ExecutorService executor,
                             AtomicInteger finished, int total, Map<Integer, ProcessingResultEvent> dest,
                             DollProcessor.OnReadyCallback callback) {
        super(queue, waitingThread, executor, finished, total);
        this.dest = dest;
        this.callback = callback;
    }

    @Override
    protected void onTaskFinished(TemplateProcessingSplitTask task) {
        if (task.hasResult()) {
            int id = (int) ((TemplateModel) task.key).id;
            dest.put(id, (ProcessingResultEvent) task.result);
            if (callback != null) {
                ((DollReadyCallback) callback).onReady(id);
            }
        }
    }
}
