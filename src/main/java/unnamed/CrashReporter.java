package unnamed;

import com.velvador.analytics.vmanalytics.Crashlytics;

/** Records exceptions and messages in the crash reports. */
public final class CrashReporter {
    private static final CrashReporter INSTANCE = new CrashReporter();

    private CrashReporter() {
    }

    public static CrashReporter getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        crashlytics().recordException2(throwable);
    }

    public void recordMessage(String message) {
        crashlytics().logMessage(message);
    }

    private static Crashlytics crashlytics() {
        return CrashlyticsHolder.get();
    }
}
