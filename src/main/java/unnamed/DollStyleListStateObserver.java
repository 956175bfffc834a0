package unnamed;

import androidx.lifecycle.Observer;

import com.velvador.photostudio.doll.DollResourcesState;
import com.velvador.photostudio.doll.DollStyleListFragment;
import com.velvador.photostudio.doll.DollStyleResources;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

/** The doll styles with their previews: shown in the style list once loaded. */
public final class DollStyleListStateObserver implements Observer<DollResourcesState<List<DollStyleResources>>> {
    public final DollStyleListFragment fragment;

    public DollStyleListStateObserver(DollStyleListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(DollResourcesState<List<DollStyleResources>> state) {
        if (state == null || state.data == null || UtilsCommon.isFragmentUnavailable(fragment)
                || fragment.styleAdapter == null) return;
        fragment.styleAdapter.resources = state.data;
        fragment.adapter.notifyDataSetChanged();
    }
}
