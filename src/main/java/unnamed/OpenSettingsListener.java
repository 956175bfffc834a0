package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.velvador.photostudio.utils.PermissionHelper;

/** "Settings" on the never-ask hint: opens this app's system settings page. */
public final class OpenSettingsListener implements View.OnClickListener {
    public final PermissionHelper helper;

    public OpenSettingsListener(PermissionHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onClick(View view) {
        Activity activity = helper.activityOrFragment.getActivity();
        if (activity == null) return;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
