/*
 * On true, parses reportJson into ErrorReportData and, if its b and c fields are non-null, hands a
 * and the report's string form to InstrumentUtility.f. Any exception from parsing or that call is
 * swallowed, and false does nothing.
 */
package unnamed;

import com.facebook.internal.FeatureManager;
import com.facebook.internal.instrument.InstrumentUtility;
import com.facebook.internal.instrument.errorreport.ErrorReportData;

public final class ErrorReportCallback implements FeatureManager.Callback {
    public final String reportJson;

    public ErrorReportCallback(String reportJson) {
        this.reportJson = reportJson;
    }

    @Override
    public final void a(boolean z) {
        String reportJson = this.reportJson;
        if (z) {
            try {
                ErrorReportData data = new ErrorReportData(reportJson);
                if (data.b != null && data.c != null) {
                    InstrumentUtility.f(data.a, data.toString());
                }
            } catch (Exception e) {
                // ignored
            }
        }
    }
}
