/*
 * A Runnable that takes one memory reading from a MemoryGaugeCollector using the stored timer and
 * appends it to the collector's c collection. A null reading is skipped, so this task never adds
 * null.
 */
package unnamed;

import com.google.firebase.perf.session.gauges.MemoryGaugeCollector;
import com.google.firebase.perf.util.Timer;
import com.google.firebase.perf.v1.AndroidMemoryReading;

public final class MemoryReadingTask implements Runnable {

    public final MemoryGaugeCollector collector;
    public final Timer timer;

    public MemoryReadingTask(MemoryGaugeCollector collector, Timer timer) {
        this.collector = collector;
        this.timer = timer;
    }

    @Override
    public final void run() {
        MemoryGaugeCollector collector = this.collector;
        Timer timer = this.timer;
        AndroidMemoryReading reading = collector.b(timer);
        if (reading != null) {
            collector.c.add(reading);
        }
    }
}
