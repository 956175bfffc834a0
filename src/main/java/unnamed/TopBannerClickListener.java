package unnamed;

import android.view.View;

import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.fragments.CompositionFragment;
import com.velvador.photostudio.models.LinkModel;
import com.velvador.stickers.utils.UtilsCommon;

/** Tap on the feed's top banner: follows the banner's link. */
public final class TopBannerClickListener implements View.OnClickListener {
    public final CompositionFragment fragment;
    public final BaseActivity activity;

    public TopBannerClickListener(CompositionFragment fragment, BaseActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        LinkModel link = fragment.topBannerLink;
        if (link == null || UtilsCommon.isFragmentDead(fragment)) return;
        link.onClick(activity, fragment);
    }
}
