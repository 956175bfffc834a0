package unnamed;

import androidx.lifecycle.Observer;

import com.velvador.photostudio.fragments.NeuroPortraitLayoutListFragment;
import com.velvador.photostudio.models.neuroport.NeuroLayoutsViewModel;
import com.velvador.stickers.utils.UtilsCommon;

/** One more layout finished processing: the list redraws, so its thumbnail and progress update. */
public final class ReadyCountObserver implements Observer<Integer> {
    public final NeuroPortraitLayoutListFragment fragment;
    public final NeuroLayoutsViewModel model;

    public ReadyCountObserver(NeuroPortraitLayoutListFragment fragment, NeuroLayoutsViewModel model) {
        this.fragment = fragment;
        this.model = model;
    }

    @Override
    public void onChanged(Integer readyCount) {
        if (UtilsCommon.isFragmentUnavailable(fragment) || fragment.adapter == null) return;
        fragment.adapter.notifyDataSetChanged();
    }
}
