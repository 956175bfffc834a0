package unnamed;

import com.velvador.photostudio.fragments.ShareListFragment;
import com.velvador.photostudio.models.AppShareItem;
import com.velvador.photostudio.utils.ShareHelper$LoadAppsListAsyncTask;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

/** Shows the share targets as they are loaded (each batch replaces the last). */
public final class LoadAppsCallback implements ShareHelper$LoadAppsListAsyncTask.OnResultCallback {
    public final ShareListFragment fragment;

    public LoadAppsCallback(ShareListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResult(List<AppShareItem> targets) {
        if (UtilsCommon.isFragmentInactive(fragment) || fragment.appsAdapter == null || targets == null) return;
        fragment.appsAdapter.setItems(targets);
    }
}
