package unnamed;

import android.content.Context;
import android.content.Intent;

import androidx.tracing.Trace;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FcmBroadcastProcessor;

public final class FcmBroadcastContinuation implements Continuation {
    public final Context context;
    public final Intent intent;

    public FcmBroadcastContinuation(final Context context, final Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public final Object then(final Task task) {
        final Context context = this.context;
        final Intent intent = this.intent;
        // The intent goes to FcmBroadcastProcessor again only when m0() holds and the result is
        // 402. Any other result returns the original task unchanged.
        if (Trace.m0() && (int)task.j() == 402) {
            return FcmBroadcastProcessor.a(context, intent).g(Runnable::run, ExecutorHolder.INSTANCE);
        }
        return task;
    }
}
