package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.doll.DollActivity;
import com.velvador.photostudio.doll.DollLayoutListFragment;
import com.velvador.photostudio.doll.DollViewModel;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.stickers.utils.UtilsCommon;

/** Tap on a doll layout: it becomes the chosen layout (shown from cache or loaded). */
public final class DollLayoutItemClickListener implements OnItemClickListener {
    public final DollLayoutListFragment fragment;
    public final DollActivity activity;
    public final DollViewModel viewModel;

    public DollLayoutItemClickListener(DollLayoutListFragment fragment, DollActivity activity, DollViewModel viewModel) {
        this.fragment = fragment;
        this.activity = activity;
        this.viewModel = viewModel;
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, View v) {
        if (UtilsCommon.isFragmentUnavailable(fragment) || fragment.adapter == null) return;
        int position = holder.getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        GroupRecyclerViewAdapter.PositionInfo info = fragment.adapter.findPositionInfo(position);
        if (info == null || info.adapter != fragment.layoutAdapter) return;
        Settings.Doll.Layout layout = fragment.layoutAdapter.getItem(info.localPosition);
        if (layout != null) viewModel.selectLayout(layout);
    }
}
