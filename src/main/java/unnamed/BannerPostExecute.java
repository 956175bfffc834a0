package unnamed;

import android.content.Context;

import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.activities.WebBannerActivity;
import com.velvador.photostudio.models.Banner;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.stickers.utils.UtilsCommon;

/** Opens the post-download banner when it is active to show and the screen is still there. */
public final class BannerPostExecute implements KtUtils.OnPostExecute<Boolean> {
    public final BaseActivity activity;
    public final Context context;
    public final Banner banner;

    public BannerPostExecute(BaseActivity activity, Context context, Banner banner) {
        this.activity = activity;
        this.context = context;
        this.banner = banner;
    }

    @Override
    public void onResult(Boolean isActive) {
        if (!Boolean.TRUE.equals(isActive) || UtilsCommon.isFinishingOrDestroyed(activity)) return;
        activity.startActivity(WebBannerActivity.createIntentWithoutParams(activity, banner, false));
    }
}
