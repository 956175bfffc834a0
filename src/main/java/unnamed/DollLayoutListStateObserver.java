package unnamed;

import androidx.lifecycle.Observer;

import com.velvador.photostudio.doll.DollLayoutListFragment;
import com.velvador.photostudio.doll.DollLayoutResources;
import com.velvador.photostudio.doll.DollResourcesState;
import com.velvador.stickers.utils.UtilsCommon;

/** The chosen layout's progress shows on its list item while it is being made. */
public final class DollLayoutListStateObserver implements Observer<DollResourcesState<DollLayoutResources>> {
    public final DollLayoutListFragment fragment;

    public DollLayoutListStateObserver(DollLayoutListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(DollResourcesState<DollLayoutResources> state) {
        if (state == null || UtilsCommon.isFragmentUnavailable(fragment) || fragment.layoutAdapter == null) return;
        boolean processing = state.status == DollResourcesState.Status.PROCESS;
        if (fragment.layoutAdapter.showCheckmark != processing) {
            fragment.layoutAdapter.showCheckmark = processing;
            fragment.adapter.notifyDataSetChanged();
        }
    }
}
