package unnamed;

import android.content.IntentSender;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.velvador.photostudio.utils.AppVersionChecker;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;

/**
 * Update info arrived: when an immediate update is available, Play's update flow starts (its
 * result comes back under requestCode). The callback, a VersionCheckCallback when set, learns
 * whether the flow started.
 */
public final class UpdateFlowListener implements OnSuccessListener<AppUpdateInfo> {
    public final AppUpdateManager manager;
    public final AppCompatActivity activity;
    public final int requestCode;
    public final AppVersionChecker.Callback callback;

    public UpdateFlowListener(AppUpdateManager manager, AppCompatActivity activity, int requestCode, AppVersionChecker.Callback callback) {
        this.manager = manager;
        this.activity = activity;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    @Override
    public void onSuccess(AppUpdateInfo info) {
        boolean started = false;
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            AnalyticsEvent.logAppUpdateCheckResult(activity, "update_available", null);
            try {
                started = manager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, activity, requestCode);
            } catch (IntentSender.SendIntentException e) {
                AnalyticsEvent.logAppUpdateCheckResult(activity, "flow_failed", null);
            }
        } else {
            AnalyticsEvent.logAppUpdateCheckResult(activity, "no_update", null);
        }
        if (callback instanceof VersionCheckCallback) {
            ((VersionCheckCallback) callback).onCheckResult(started);
        }
    }
}
