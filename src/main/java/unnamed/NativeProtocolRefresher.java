/*
 * Calls a(true) on each app info in NativeProtocol.c, then sets NativeProtocol.f back to false
 * even if one of those calls throws.
 */
package unnamed;

import com.facebook.internal.NativeProtocol;
import com.facebook.internal.instrument.crashshield.CrashShieldHandler;

/** Refreshes every known native app info, then resets the pending refresh flag. */
public final class NativeProtocolRefresher implements Runnable {
    public static final NativeProtocolRefresher INSTANCE = new NativeProtocolRefresher();

    @Override
    public final void run() {
        // Once crash shielding has flagged NativeProtocol, nothing runs, not even the reset of f.
        if (CrashShieldHandler.isObjectCrashing(NativeProtocol.class)) {
            return;
        }
        try {
            try {
                for (NativeProtocol.NativeAppInfo appInfo : NativeProtocol.c) {
                    appInfo.a(true);
                }
            } finally {
                // The finally clears f before any throwable reaches the outer catch and
                // CrashShieldHandler.
                NativeProtocol.f.set(false);
            }
        } catch (Throwable e) {
            CrashShieldHandler.handleThrowable(e, NativeProtocol.class);
        }
    }
}
