package unnamed;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.velvador.photostudio.doll.DollActivity;
import com.velvador.photostudio.doll.DollResourcesState;
import com.velvador.photostudio.doll.DollStyleResources;
import com.velvador.photostudio.doll.DollStyleVariantsFragment;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

/** Variants of the chosen style as they load: shown in the variant chooser, when it is open. */
public final class ResultObserver implements Observer<DollResourcesState<List<DollStyleResources>>> {
    public final DollActivity activity;

    public ResultObserver(DollActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(DollResourcesState<List<DollStyleResources>> state) {
        if (state == null || UtilsCommon.isFinishingOrDestroyed(activity)) return;
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(DollStyleVariantsFragment.TAG);
        if (fragment instanceof DollStyleVariantsFragment) {
            ((DollStyleVariantsFragment) fragment).showVariants(state);
        }
    }
}
