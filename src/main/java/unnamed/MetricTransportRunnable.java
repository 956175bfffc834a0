/*
 * Wraps one network request metric into a PerfMetric and hands it to a TransportManager together
 * with the application process state captured at construction, as a deferred Runnable.
 */
package unnamed;

import com.google.firebase.perf.transport.TransportManager;
import com.google.firebase.perf.v1.ApplicationProcessState;
import com.google.firebase.perf.v1.NetworkRequestMetric;
import com.google.firebase.perf.v1.PerfMetric;

public final class MetricTransportRunnable implements Runnable {
    public final TransportManager transportManager;
    public final NetworkRequestMetric metric;
    public final ApplicationProcessState appState;

    public MetricTransportRunnable(TransportManager transportManager, NetworkRequestMetric networkRequestMetric, ApplicationProcessState applicationProcessState) {
        this.transportManager = transportManager;
        this.metric = networkRequestMetric;
        this.appState = applicationProcessState;
    }

    @Override
    public final void run() {
        TransportManager transportManager = this.transportManager;
        NetworkRequestMetric networkRequestMetric = this.metric;
        ApplicationProcessState applicationProcessState = this.appState;
        // PerfMetric.H() supplies the builder; s() is called before E stores the metric into
        // builder.p, and only then is the builder passed to d, so the metric is in place before
        // transport.
        PerfMetric.Builder builder = PerfMetric.H();
        builder.s();
        PerfMetric.E(builder.p, networkRequestMetric);
        transportManager.d(builder, applicationProcessState);
    }
}
