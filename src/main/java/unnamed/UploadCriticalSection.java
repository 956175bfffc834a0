/*
 * Critical section for the datatransport Uploader that passes the captured events to j on the
 * uploader's c field and returns null since there is no result; SynchronizationGuard decides how
 * it is run.
 */
package unnamed;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public final class UploadCriticalSection implements SynchronizationGuard.CriticalSection {
    public final Uploader uploader;
    public final Iterable events;

    public UploadCriticalSection(Uploader uploader, Iterable events) {
        this.uploader = uploader;
        this.events = events;
    }

    @Override
    public final Object execute() {
        this.uploader.c.j(this.events);
        return null;
    }
}
