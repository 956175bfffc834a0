/*
 * Continuation that copies a finished task's outcome onto another TaskCompletionSource. When n()
 * is true the j() value goes to b; otherwise the i() exception goes to a. The continuation itself
 * always returns null.
 */
package unnamed;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Objects;

public final class TaskCompletionForwarder implements Continuation {

    public final TaskCompletionSource completionSource;

    public TaskCompletionForwarder(TaskCompletionSource taskCompletionSource) {
        this.completionSource = taskCompletionSource;
    }

    @Override
    public final Object a(Task task) {
        TaskCompletionSource taskCompletionSource = completionSource;
        if (task.n()) {
            taskCompletionSource.b(task.j());
        } else {
            Exception exception = task.i();
            // If i() returns null on the failure branch, this throws NullPointerException and the
            // source is not settled.
            Objects.requireNonNull(exception);
            taskCompletionSource.a(exception);
        }
        return null;
    }
}
