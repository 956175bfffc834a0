/*
 * Continuation that, once a task finishes, removes the captured key from the RequestDeduplicator's
 * b while holding the deduplicator's own lock, then returns the task object itself rather than its
 * result, so later continuations see the same task.
 */
package unnamed;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.RequestDeduplicator;

public final class RequestDedupCleanup implements Continuation {
    public final RequestDeduplicator deduplicator;
    public final String requestKey;

    public RequestDedupCleanup(RequestDeduplicator requestDeduplicator, String str) {
        this.deduplicator = requestDeduplicator;
        this.requestKey = str;
    }

    @Override // com.google.android.gms.tasks.Continuation
    public final Object then(Task task) {
        RequestDeduplicator requestDeduplicator = this.deduplicator;
        String str = this.requestKey;
        synchronized (requestDeduplicator) {
            requestDeduplicator.b.remove(str);
        }
        return task;
    }
}
