package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.doll.DollActivity;
import com.velvador.photostudio.doll.DollStyleResources;
import com.velvador.photostudio.doll.DollStyleVariantsFragment;
import com.velvador.photostudio.doll.DollViewModel;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * Tap on a style variant in the chooser: it becomes the chosen variant (remembered for its style),
 * the chosen layout is shown in it, and the chooser closes.
 */
public final class VariantClickListener implements OnItemClickListener {
    public final DollStyleVariantsFragment fragment;
    public final DollActivity activity;
    public final DollViewModel viewModel;

    public VariantClickListener(DollStyleVariantsFragment fragment, DollActivity activity, DollViewModel viewModel) {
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
        if (info == null || info.adapter != fragment.variantAdapter || fragment.variantAdapter.items == null) return;
        if (info.localPosition < 0 || info.localPosition >= fragment.variantAdapter.items.size()) return;
        DollStyleResources resources = fragment.variantAdapter.items.get(info.localPosition);
        if (resources == null || resources.variant == null) return;
        viewModel.selectedVariant = resources.variant;
        if (resources.style != null) {
            viewModel.selectedVariantMap.put(resources.style.id, resources.variant.id);
        }
        fragment.variantAdapter.selectedVariantId = resources.variant.id;
        fragment.adapter.notifyDataSetChanged();
        if (viewModel.getSelectedLayout() != null) {
            viewModel.selectLayout(viewModel.getSelectedLayout());
        }
        fragment.dismissAllowingStateLoss();
    }
}
