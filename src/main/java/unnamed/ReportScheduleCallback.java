/*
 * Turns the result of scheduling a Crashlytics report into the outcome of a TaskCompletionSource.
 * When scheduling reports an exception, that exception goes to the source; when the exception is
 * null, the report itself is passed on as the result.
 */
package unnamed;

import com.google.android.datatransport.TransportScheduleCallback;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.crashlytics.internal.common.CrashlyticsReportWithSessionId;

public final class ReportScheduleCallback implements TransportScheduleCallback {
    public final TaskCompletionSource taskSource;
    public final CrashlyticsReportWithSessionId report;

    public ReportScheduleCallback(final TaskCompletionSource taskSource, final CrashlyticsReportWithSessionId report) {
        this.taskSource = taskSource;
        this.report = report;
    }

    @Override
    public final void onSchedule(final Exception ex) {
        final TaskCompletionSource taskSource = this.taskSource;
        final CrashlyticsReportWithSessionId report = this.report;
        if (ex != null) {
            taskSource.a(ex);
        }
        else {
            taskSource.a.t(report);
        }
    }
}
