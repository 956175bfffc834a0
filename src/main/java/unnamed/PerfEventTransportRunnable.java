package unnamed;

import com.google.firebase.perf.transport.PendingPerfEvent;
import com.google.firebase.perf.transport.TransportManager;

/**
 * A {@link Runnable} that passes a {@link PendingPerfEvent} to the provided {@link TransportManager}.
 */
public final class PerfEventTransportRunnable implements Runnable {

    public final TransportManager manager;
    public final PendingPerfEvent event;

    /**
     * @param manager The {@link TransportManager} that handles the event.
     * @param event The pending event.
     */
    public PerfEventTransportRunnable(TransportManager manager, PendingPerfEvent event) {
        this.manager = manager;
        this.event = event;
    }

    @Override
    public final void run() {
        TransportManager $this = this.manager;
        PendingPerfEvent event = this.event;
        // The event's a and b are read on the thread that runs this, so changes made after
        // scheduling are seen.
        $this.d(event.a, event.b);
    }
}
