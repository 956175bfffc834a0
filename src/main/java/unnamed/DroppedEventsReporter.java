/*
 * Critical section run under a SynchronizationGuard. For each map entry it calls the uploader's
 * i.f with the count, the INVALID_PAYLOD reason and the key, and it returns null because the
 * section produces no value.
 */
package unnamed;

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.Map;
import java.util.Objects;

// Records each dropped-event count, keyed by log source, as an invalid payload.

public final class DroppedEventsReporter implements SynchronizationGuard.CriticalSection {
    public final Uploader uploader;
    public final Map<String, Integer> droppedCounts;

    public DroppedEventsReporter(Uploader uploader, Map<String, Integer> droppedCounts) {
        this.uploader = uploader;
        this.droppedCounts = droppedCounts;
    }

    @Override
    public final Object c() {
        Uploader uploader2 = uploader;
        Map<String, Integer> map = droppedCounts;
        // A null uploader throws before any entry is read. An empty map makes no calls and still
        // returns null.
        Objects.requireNonNull(uploader2);
        for (Map.Entry<String, Integer> droppedCount : map.entrySet()) {
            // Entries are handled in the map's own iteration order, and the count is passed before
            // the reason and the key.
            uploader2.i.f(droppedCount.getValue(), LogEventDropped.Reason.INVALID_PAYLOD, droppedCount.getKey());
        }
        return null;
    }
}
