/*
 * Handles a tap in a grouped recycler view for the mask editor. When the tapped row belongs to the
 * fragment's variant adapter and maps to a different valid mask, it switches the active mask.
 * Pending loads are cancelled before the mask is selected. The adapter selection, base image,
 * controls, redraw and active-mask load then follow in that order.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.fragments.EditMaskFragment;
import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

public final class EditMaskItemClickListener implements OnItemClickListener {

    public final EditMaskFragment fragment;
    public final RecyclerView recyclerView;

    public EditMaskItemClickListener(EditMaskFragment fragment, RecyclerView recyclerView) {
        this.fragment = fragment;
        this.recyclerView = recyclerView;
    }


    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, View view) {
        EditMaskFragment f = fragment;
        RecyclerView rv = recyclerView;

        if (UtilsCommon.isDead(f)) {
            return;
        }

        // NO_POSITION is returned when the holder is no longer bound to an adapter item.
        final int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        if (!(rv.getAdapter() instanceof GroupRecyclerViewAdapter)) {
            return;
        }

        final GroupRecyclerViewAdapter groupAdapter =
                (GroupRecyclerViewAdapter) rv.getAdapter();
        // Maps the global row to a child adapter and a local index. Rows from other sections of
        // the group are ignored.
        final GroupRecyclerViewAdapter.PositionInfo positionInfo = groupAdapter.findPositionInfo(position);
        if (positionInfo == null || positionInfo.adapter != f.mVariantAdapter) {
            return;
        }

        final int maskIndex = positionInfo.localPosition;
        if (maskIndex < 0 || !Utils.isValidListIndex(f.mEditableMasks, maskIndex)) {
            return;
        }
        // Tapping the mask that is already active does nothing, so no loads are cancelled or
        // restarted.
        if (maskIndex == f.mActiveIndex) {
            return;
        }

        // Cancelling first keeps loads for the previous mask from continuing after the switch.
        f.cancelPendingLoads();
        f.selectMask(maskIndex);

        f.mVariantAdapter.setSelectedPosition(maskIndex);
        f.loadBaseImage();

        f.updateControls();

        // Draw
        f.mCollageView.invalidate();
        f.loadActiveMask();
    }
}
