/*
 * Wraps one gauge metric in a new PerfMetric builder and passes that builder, with the application
 * process state, to the transport manager's d method. The metric is placed through the static
 * PerfMetric.C after s is called on the builder.
 */
package unnamed;

import com.google.firebase.perf.transport.TransportManager;
import com.google.firebase.perf.v1.ApplicationProcessState;
import com.google.firebase.perf.v1.GaugeMetric;
import com.google.firebase.perf.v1.PerfMetric;

import java.util.Objects;

public final class GaugeMetricTask implements Runnable {
    public final TransportManager transportManager;
    public final GaugeMetric gaugeMetric;
    public final ApplicationProcessState processState;

    public GaugeMetricTask(TransportManager transportManager,
                           GaugeMetric gaugeMetric,
                           ApplicationProcessState processState) {
        this.transportManager = transportManager;
        this.gaugeMetric = gaugeMetric;
        this.processState = processState;
    }

    @Override
    public final void run() {
        TransportManager transportManager = this.transportManager;
        GaugeMetric gaugeMetric = this.gaugeMetric;
        ApplicationProcessState processState = this.processState;
        // Throws NullPointerException when no transport manager was given, before any builder is
        // created.
        Objects.requireNonNull(transportManager);
        PerfMetric.Builder builder = PerfMetric.H();
        builder.s();
        PerfMetric.C(builder.p, gaugeMetric);
        transportManager.d(builder, processState);
    }
}
