package unnamed;

import androidx.lifecycle.Observer;

import com.velvador.photostudio.fragments.NeuroPortraitLayoutListFragment;
import com.velvador.photostudio.models.neuroport.NeuroLayout;
import com.velvador.stickers.utils.UtilsCommon;

/** The chosen layout: checked in the list, which scrolls to it. */
public final class CurrentLayoutObserver implements Observer<NeuroLayout> {
    public final NeuroPortraitLayoutListFragment fragment;

    public CurrentLayoutObserver(NeuroPortraitLayoutListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(NeuroLayout layout) {
        if (UtilsCommon.isFragmentUnavailable(fragment) || fragment.layoutGroup == null) return;
        int newId = layout == null ? -1 : layout.id;
        if (fragment.layoutGroup.selectedId == newId) return;
        fragment.layoutGroup.selectedId = newId;
        fragment.adapter.notifyDataSetChanged();
        if (layout != null && fragment.layoutGroup.layouts != null) {
            int index = fragment.layoutGroup.layouts.indexOf(layout);
            if (index >= 0) {
                fragment.recyclerView.smoothScrollToPosition(fragment.adapter.toAdapterPosition(fragment.layoutGroup, index));
            }
        }
    }
}
