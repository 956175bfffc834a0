/*
 * Reacts to the result of a feature check: only when the result is enabled and FacebookSdk.c()
 * returns true does it start three more checks, for crash, error and ANR reports, each with its
 * own callback instance.
 */
package unnamed;

import com.facebook.FacebookSdk;
import com.facebook.internal.FeatureManager;

/** Registers the crash, error and ANR report feature callbacks when the feature is enabled. */
public final class CrashReportingFeatureCallback implements FeatureManager.Callback {
    public static final CrashReportingFeatureCallback INSTANCE = new CrashReportingFeatureCallback();

    @Override
    public final void onCompleted(boolean enabled) {
        if (enabled && FacebookSdk.c()) {
            FeatureManager.checkFeature(FeatureManager.Feature.CrashReport, CrashReportEnabledCallback.INSTANCE);
            FeatureManager.checkFeature(FeatureManager.Feature.ErrorReport, ErrorReportEnabledCallback.INSTANCE);
            FeatureManager.checkFeature(FeatureManager.Feature.AnrReport, AnrReportEnabledCallback.INSTANCE);
        }
    }
}
