/*
 * On an enabled feature result, queues MetadataIndexerRunnable.INSTANCE on the Facebook SDK
 * executor, unless crash shielding has already flagged MetadataIndexer.
 */
package unnamed;

import com.facebook.FacebookSdk;
import com.facebook.appevents.aam.MetadataIndexer;
import com.facebook.internal.FeatureManager;
import com.facebook.internal.instrument.crashshield.CrashShieldHandler;

public final class MetadataIndexerFeatureCallback implements FeatureManager.Callback {
    public static final MetadataIndexerFeatureCallback INSTANCE = new MetadataIndexerFeatureCallback();

    @Override
    public final void onCompleted(boolean enabled) {
        if (enabled && !CrashShieldHandler.isObjectCrashing(MetadataIndexer.class)) {
            try {
                // An Exception while getting the executor or scheduling, such as a rejected task,
                // is swallowed by the inner catch; only other Throwables reach the outer catch and
                // are reported against MetadataIndexer.
                try {
                    FacebookSdk.getExecutor().execute(MetadataIndexerRunnable.INSTANCE);
                } catch (Exception e) {
                    // Scheduling failures are ignored.
                }
            } catch (Throwable e) {
                CrashShieldHandler.handleThrowable(e, MetadataIndexer.class);
            }
        }
    }
}
