/*
 * Runs once the Firebase Analytics connector is available to Crashlytics and registers a
 * CrashlyticsAnalyticsListener with it. It tries the "clx" origin first and falls back to "crash".
 * When either attempt yields a handle, one breadcrumb receiver and one blocking event logger are
 * built and shared by the listener and the AnalyticsDeferredProxy. Breadcrumb handlers already
 * queued on the proxy are moved onto the new receiver. If neither origin registers, only an error
 * is logged and the proxy keeps its previous receiver and logger.
 */
package unnamed;

import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.google.firebase.crashlytics.AnalyticsDeferredProxy;
import com.google.firebase.crashlytics.CrashlyticsAnalyticsListener;
import com.google.firebase.crashlytics.internal.Logger;
import com.google.firebase.crashlytics.internal.analytics.BlockingAnalyticsEventLogger;
import com.google.firebase.crashlytics.internal.analytics.BreadcrumbAnalyticsEventReceiver;
import com.google.firebase.crashlytics.internal.analytics.CrashlyticsOriginAnalyticsEventLogger;
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbHandler;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class AnalyticsDeferredHandler implements Deferred.DeferredHandler {
    public final AnalyticsDeferredProxy proxy;

    public AnalyticsDeferredHandler(final AnalyticsDeferredProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public final void handle(final Provider provider) {
        final AnalyticsDeferredProxy proxy = this.proxy;
        Objects.requireNonNull(proxy);
        final Logger logger = Logger.a;
        logger.a(3);
        final AnalyticsConnector connector = (AnalyticsConnector) provider.get();
        // The origin logger wraps the connector and is not used directly. Events reach it only
        // through the blocking logger built below.
        final CrashlyticsOriginAnalyticsEventLogger crashlyticsOriginAnalyticsEventLogger = new CrashlyticsOriginAnalyticsEventLogger(connector);
        final CrashlyticsAnalyticsListener crashlyticsAnalyticsListener = new CrashlyticsAnalyticsListener();
        // A null handle means registration under this origin failed, which the error message at
        // the end attributes to a listener already being registered.
        AnalyticsConnector.AnalyticsConnectorHandle handle = connector.g("clx", crashlyticsAnalyticsListener);
        if (handle == null) {
            logger.a(3);
            // Retry with the "crash" origin
            handle = connector.g("crash", crashlyticsAnalyticsListener);
            // Success under the fallback origin still works, but it also logs a warning
            // recommending a newer Analytics SDK.
            if (handle != null) {
                logger.e("A new version of the Google Analytics for Firebase SDK is now available. For improved performance and compatibility with Crashlytics, please update to the latest version.");
            }
        }
        if (handle != null) {
            logger.a(3);
            final BreadcrumbAnalyticsEventReceiver breadcrumbAnalyticsEventReceiver = new BreadcrumbAnalyticsEventReceiver();
            // The blocking logger wraps the origin logger with a 500 millisecond timeout.
            final BlockingAnalyticsEventLogger blockingLogger = new BlockingAnalyticsEventLogger(crashlyticsOriginAnalyticsEventLogger, 500, TimeUnit.MILLISECONDS);
            // The proxy's monitor is held while its handler list is copied and its fields are
            // replaced. Code that synchronizes on the same proxy therefore sees either the old
            // pair or the complete new pair, never a mix.
            synchronized (proxy) {
                for (final BreadcrumbHandler breadcrumbHandler : proxy.d) {
                    breadcrumbAnalyticsEventReceiver.a(breadcrumbHandler);
                }
                // The listener's b and a and the proxy's c and b are set to the same two objects,
                // so both sides feed one receiver and one logger.
                crashlyticsAnalyticsListener.b = breadcrumbAnalyticsEventReceiver;
                crashlyticsAnalyticsListener.a = blockingLogger;
                proxy.c = breadcrumbAnalyticsEventReceiver;
                proxy.b = blockingLogger;
            }
        }
        else {
            logger.e("Could not register Firebase Analytics listener; a listener is already registered.");
        }
    }
}
