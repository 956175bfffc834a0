/*
 * Runs the in-app purchase auto logger under the crash shield. It is skipped when
 * CrashShieldHandler.b returns true for the class, and any throwable is handed to
 * CrashShieldHandler.a instead of propagating.
 */
package unnamed;

import com.facebook.appevents.iap.InAppPurchaseAutoLogger;
import com.facebook.internal.instrument.crashshield.CrashShieldHandler;

public final class InAppPurchaseLogRunnable implements Runnable {
    public static final InAppPurchaseLogRunnable instance = new InAppPurchaseLogRunnable();

    @Override
    public final void run() {
        if (!CrashShieldHandler.b(InAppPurchaseAutoLogger.class)) {
            try {
                InAppPurchaseAutoLogger.a.a();
            } catch (Throwable th) {
                CrashShieldHandler.a(th, InAppPurchaseAutoLogger.class);
            }
        }
    }
}
