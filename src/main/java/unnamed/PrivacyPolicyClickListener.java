package unnamed;

import android.view.View;

import com.velvador.photostudio.activities.AboutActivity;
import com.velvador.photostudio.activities.WebBannerActivity;
import com.velvador.photostudio.models.Banner;
import com.velvador.photostudio.models.WebBannerPlacement;
import com.velvador.stickers.utils.UtilsCommon;

/** About screen: shows the privacy policy (the "privacy" web banner). */
public final class PrivacyPolicyClickListener implements View.OnClickListener {
    public final AboutActivity activity;

    public PrivacyPolicyClickListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (UtilsCommon.isFinishingOrDestroyed(activity)) return;
        activity.startActivity(WebBannerActivity.createIntentWithoutParams(activity,
                new Banner(WebBannerPlacement.CHINA_PRIVACY, activity), true));
    }
}
