package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.activities.NeuroPortraitLayoutActivity;
import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.fragments.NeuroPortraitLayoutListFragment;
import com.velvador.photostudio.models.neuroport.NeuroLayout;
import com.velvador.photostudio.models.neuroport.NeuroLayoutsViewModel;
import com.velvador.stickers.utils.UtilsCommon;

/** Tap on a layout in the list: it is chosen (processed first when not ready yet). */
public final class LayoutGroupListener implements OnItemClickListener {
    public final NeuroPortraitLayoutListFragment fragment;
    public final NeuroPortraitLayoutActivity activity;
    public final NeuroLayoutsViewModel model;

    public LayoutGroupListener(NeuroPortraitLayoutListFragment fragment, NeuroPortraitLayoutActivity activity,
                               NeuroLayoutsViewModel model) {
        this.fragment = fragment;
        this.activity = activity;
        this.model = model;
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, View v) {
        if (UtilsCommon.isFragmentUnavailable(fragment) || fragment.adapter == null) return;
        int position = holder.getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        GroupRecyclerViewAdapter.PositionInfo info = fragment.adapter.findPositionInfo(position);
        if (info == null || info.adapter != fragment.layoutGroup) return;
        NeuroLayout layout = fragment.layoutGroup.getItem(info.localPosition);
        if (layout != null && layout != model.getCurrentLayout().getValue()) {
            model.selectLayout(layout);
        }
    }
}
