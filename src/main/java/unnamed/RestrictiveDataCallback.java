/*
 * Feature-check callback shared through INSTANCE: on a true result it sets
 * RestrictiveDataManager.b to true and calls b() on the shared instance, while a false result does
 * nothing. The work is skipped when CrashShieldHandler.b reports the class, and any throwable is
 * passed to CrashShieldHandler.a instead of propagating.
 */
package unnamed;

import com.facebook.appevents.restrictivedatafilter.RestrictiveDataManager;
import com.facebook.internal.FeatureManager;
import com.facebook.internal.instrument.crashshield.CrashShieldHandler;

public final class RestrictiveDataCallback implements FeatureManager.Callback {
    public static final RestrictiveDataCallback INSTANCE = new RestrictiveDataCallback();

    @Override
    public final void onCompleted(boolean z) {
        if(z) {
            RestrictiveDataManager restrictiveDataManager = RestrictiveDataManager.a;
            if(!CrashShieldHandler.b(RestrictiveDataManager.class)) {
                try {
                    RestrictiveDataManager.b = true;
                    restrictiveDataManager.b();
                } catch(Throwable throwable) {
                    CrashShieldHandler.a(throwable, RestrictiveDataManager.class);
                }
            }
        }
    }
}
