/*
 * Takes one CPU reading from the CpuGaugeCollector using the given timer and appends it to the
 * collector's collection c. A null reading is dropped, so c only ever gains real readings.
 */
package unnamed;

import com.google.firebase.perf.session.gauges.CpuGaugeCollector;
import com.google.firebase.perf.util.Timer;
import com.google.firebase.perf.v1.CpuMetricReading;

public final class CpuGaugeCollectRunnable implements Runnable {
    public final CpuGaugeCollector cpuGaugeCollector;
    public final Timer timer;

    public CpuGaugeCollectRunnable(final CpuGaugeCollector cpuGaugeCollector, final Timer timer) {
        this.cpuGaugeCollector = cpuGaugeCollector;
        this.timer = timer;
    }

    @Override
    public final void run() {
        final CpuGaugeCollector cpuGaugeCollector = this.cpuGaugeCollector;
        final CpuMetricReading reading = cpuGaugeCollector.b(this.timer);
        if (reading != null) {
            cpuGaugeCollector.c.add(reading);
        }
    }
}
