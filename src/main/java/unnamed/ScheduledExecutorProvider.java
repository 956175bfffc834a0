/*
 * Provider, shared through INSTANCE, whose get returns a new single-thread
 * ScheduledExecutorService on each call, so each caller gets a separate executor with its own
 * thread.
 */
package unnamed;

import com.google.firebase.inject.Provider;
import com.google.firebase.perf.session.gauges.GaugeManager;

import java.util.concurrent.Executors;

public final class ScheduledExecutorProvider implements Provider {

    public static final ScheduledExecutorProvider INSTANCE =
            new ScheduledExecutorProvider();

    public ScheduledExecutorProvider() {
    }

    @Override
    public Object get() {
        int gaugeValue =
                GaugeManager.a;
        return Executors.newSingleThreadScheduledExecutor();
    }
}
