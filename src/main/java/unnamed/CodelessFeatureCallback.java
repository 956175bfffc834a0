/*
 * FeatureManager callback whose single method writes the boolean it receives into
 * CodelessManager.f through set. Each of the two branches does the same guarded write and differs
 * only in the value stored.
 */
package unnamed;

import com.facebook.appevents.codeless.CodelessManager;
import com.facebook.appevents.internal.ActivityLifecycleTracker;
import com.facebook.internal.FeatureManager;
import com.facebook.internal.instrument.crashshield.CrashShieldHandler;

public final class CodelessFeatureCallback implements FeatureManager.Callback {
    public static final CodelessFeatureCallback INSTANCE = new CodelessFeatureCallback();

    // Copies the feature flag into CodelessManager's enabled state.
    @Override
    public final void a(boolean enabled) {
        ActivityLifecycleTracker activitylifecycletracker = ActivityLifecycleTracker.a;
        if (enabled) {
            final CodelessManager codelessmanager = CodelessManager.a;
            // The write happens only when CrashShieldHandler.b returns false for CodelessManager.
            if (!CrashShieldHandler.b(CodelessManager.class)) {
                try {
                    CodelessManager.f.set(true);
                } catch (Throwable th) {
                    // A throwable from set is handed to CrashShieldHandler.a along with the class
                    // and is not rethrown to the caller.
                    CrashShieldHandler.a(th, CodelessManager.class);
                }
            }
        } else {
            // Mirrors the enabled branch, storing false with the same guard and handler.
            final CodelessManager codelessmanager1 = CodelessManager.a;
            if (!CrashShieldHandler.b(CodelessManager.class)) {
                try {
                    CodelessManager.f.set(false);
                } catch (Throwable th1) {
                    CrashShieldHandler.a(th1, CodelessManager.class);
                }
            }
        }
    }
}
