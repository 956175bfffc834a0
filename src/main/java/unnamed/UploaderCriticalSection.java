/*
 * Critical section run by a SynchronizationGuard; execute returns the result of calling n on the
 * uploader's c field with the stored transport context.
 */
package unnamed;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

/** A {@link SynchronizationGuard.CriticalSection} that queries the uploader's event store for a transport context. */
public final class UploaderCriticalSection implements SynchronizationGuard.CriticalSection {

    public final Uploader uploader;
    public final TransportContext transportContext;

    public UploaderCriticalSection(Uploader uploader, TransportContext transportContext) {
        this.uploader = uploader;
        this.transportContext = transportContext;
    }

    @Override
    public final Object execute() {
        Uploader uploader = this.uploader;
        // The result comes back as a plain Object, so callers of execute have to cast it to the
        // type they expect.
        return uploader.c.n(transportContext);
    }
}
