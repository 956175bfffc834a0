package unnamed;

import com.velvador.analytics.vmanalytics.Crashlytics;
import com.velvador.photostudio.utils.analytics.FirebaseCrashlytics;

/** Holds the one Crashlytics the app reports through. */
public final class CrashlyticsHolder {
    private static volatile Crashlytics instance;

    private CrashlyticsHolder() {
    }

    public static Crashlytics get() {
        Crashlytics result = instance;
        if (result == null) {
            synchronized (CrashlyticsHolder.class) {
                result = instance;
                if (result == null) instance = result = new FirebaseCrashlytics();
            }
        }
        return result;
    }
}
