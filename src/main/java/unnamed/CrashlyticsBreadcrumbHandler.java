/*
 * Forwards each breadcrumb message to the Crashlytics controller. It measures the time since the
 * core's c value and passes a CrashlyticsController$5 task carrying that time and the message to
 * the b call on the controller's f field.
 */
package unnamed;

import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbHandler;
import com.google.firebase.crashlytics.internal.common.CrashlyticsController;
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;

import java.util.Objects;

public final class CrashlyticsBreadcrumbHandler implements BreadcrumbHandler {

    public final CrashlyticsCore crashlyticsCore;

    public CrashlyticsBreadcrumbHandler(CrashlyticsCore crashlyticsCore) {
        this.crashlyticsCore = crashlyticsCore;
    }

    @Override
    public final void handleBreadcrumb(String message) {
        CrashlyticsCore crashlyticsCore = this.crashlyticsCore;
        Objects.requireNonNull(crashlyticsCore);
        // The current time minus c: if c is 1000 and the clock reads 6000, the task receives 5000.
        long timestamp = System.currentTimeMillis() - crashlyticsCore.c;
        CrashlyticsController crashlyticsController = crashlyticsCore.g;
        crashlyticsController.f.b(
                new CrashlyticsController$5(crashlyticsController, timestamp, message));
    }
}
