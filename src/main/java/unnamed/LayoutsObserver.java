package unnamed;

import androidx.lifecycle.Observer;

import com.velvador.photostudio.fragments.NeuroPortraitLayoutListFragment;
import com.velvador.photostudio.models.neuroport.NeuroLayout;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

/** The neuro portrait layouts: shown in the list. */
public final class LayoutsObserver implements Observer<List<NeuroLayout>> {
    public final NeuroPortraitLayoutListFragment fragment;

    public LayoutsObserver(NeuroPortraitLayoutListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(List<NeuroLayout> layouts) {
        if (UtilsCommon.isFragmentUnavailable(fragment) || fragment.layoutGroup == null) return;
        fragment.layoutGroup.layouts = layouts;
        fragment.adapter.notifyDataSetChanged();
    }
}
