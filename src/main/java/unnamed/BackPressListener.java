package unnamed;

import androidx.fragment.app.Fragment;

import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.doll.DollActivity;
import com.velvador.photostudio.doll.DollStyleVariantsFragment;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * Back on the doll screen: an open variant chooser closes first; otherwise the running load is
 * stopped and back goes on as usual (false).
 */
public final class BackPressListener implements BaseActivity.OnBackPressedListener {
    public final DollActivity activity;

    public BackPressListener(DollActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean handleBackPressed(boolean fromToolbar) {
        if (UtilsCommon.isFinishingOrDestroyed(activity)) return false;
        Fragment chooser = activity.getSupportFragmentManager().findFragmentByTag(DollStyleVariantsFragment.TAG);
        if (chooser instanceof DollStyleVariantsFragment) {
            ((DollStyleVariantsFragment) chooser).dismissAllowingStateLoss();
            return true;
        }
        activity.viewModel.cancelLoad();
        return false;
    }
}
