/*
 * Looks up the Google advertising id on whatever thread runs this, replaces spaces in it with
 * underscores, stores the result in the static AnalyticsDeviceInfo.idfa and then calls
 * AnalyticsDeviceInfo.notifyIdfaCallbacks.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo;

/**
 * Fetches the Google advertising id (idfa) and stores it in {@link AnalyticsDeviceInfo}.
 */
public final class AdvertisingIdUpdater implements Runnable {

    /** Context required for AdvertisingIdClient. */
    public final Context context;

    public AdvertisingIdUpdater(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // Starts empty, so a null info or a failed lookup still stores an empty id.
        String idfa = "";
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (adInfo != null) {
                idfa = adInfo.getId();
                // TextUtils.isEmpty covers both null and "", so the replace only runs on a real
                // value; for example "ab cd" becomes "ab_cd".
                if (!TextUtils.isEmpty(idfa)) {
                    idfa = idfa.replace(' ', '_');
                }
            }
        } catch (Throwable error) {
            // Any Throwable is logged and swallowed, so the store and notify below always run.
            Log.e(AnalyticsDeviceInfo.preferencesName, "updateIdfa thread", error);
        }

        AnalyticsDeviceInfo.idfa = idfa;
        AnalyticsDeviceInfo.notifyIdfaCallbacks();
    }
}
