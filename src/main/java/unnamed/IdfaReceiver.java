/*
 * Receives an advertising identifier and, if it is non-empty, stores it both in the static
 * AnalyticsDeviceInfo.idfa and in the analytics manager's commonParams under "idfa".
 */
package unnamed;

import android.text.TextUtils;

import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo;

import java.util.Objects;

public final class IdfaReceiver implements AnalyticsDeviceInfo.IdfaCallback {
    public final VMAnalyticManager analyticManager;

    public IdfaReceiver(VMAnalyticManager analyticManager) {
        this.analyticManager = analyticManager;
    }

    @Override
    public final void onIdfaReceived(String idfa) {
        VMAnalyticManager analyticManager = this.analyticManager;
        Objects.requireNonNull(analyticManager);
        // A null or empty id leaves both the static field and commonParams unchanged, keeping any
        // earlier value.
        if (!TextUtils.isEmpty(idfa)) {
            AnalyticsDeviceInfo.idfa = idfa;
            analyticManager.commonParams.put("idfa", idfa);
        }
    }
}
