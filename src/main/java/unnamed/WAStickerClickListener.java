/*
 * Item click handler that toggles a sticker in the export activity's selection. It first checks
 * that the activity is live, that the holder is a sticker holder with a valid position, and that
 * the position maps to an image in a WAStickerAdapter. It decides between add and remove from
 * current membership and enforces the size bounds. It then records the toggle in mCheckedChanges,
 * updates selectedImages, and refreshes the counter and the whole list.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.wastickers.WAImage;
import com.velvador.photostudio.wastickers.WAStickerAdapter;
import com.velvador.photostudio.wastickers.activities.WAExportActivity;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Objects;

public final class WAStickerClickListener implements OnItemClickListener {
    public final WAExportActivity activity;

    public WAStickerClickListener(WAExportActivity wAExportActivity) {
        this.activity = wAExportActivity;
    }

    @Override
    public final void onItemClick(RecyclerView.ViewHolder viewHolder, View view) {
        WAExportActivity wAExportActivity = this.activity;
        Objects.requireNonNull(wAExportActivity);
        if (!UtilsCommon.isFinishingOrDestroyed(wAExportActivity) && (viewHolder instanceof WAStickerAdapter.WAStickerHolder)) {
            int adapterPosition = viewHolder.getAdapterPosition();
            // -1 is RecyclerView.NO_POSITION, the value for a holder without a current adapter
            // position.
            if (adapterPosition != -1) {
                GroupRecyclerViewAdapter groupRecyclerViewAdapter = (GroupRecyclerViewAdapter) wAExportActivity.recyclerView.getAdapter();
                if (groupRecyclerViewAdapter != null) {
                    // The global position is mapped to a group adapter plus a local position
                    // within it; a null result ends the click.
                    GroupRecyclerViewAdapter.PositionInfo positionInfo = groupRecyclerViewAdapter.findPositionInfo(adapterPosition);
                    if (positionInfo != null) {
                        GroupAdapter groupAdapter = positionInfo.adapter;
                        if (groupAdapter instanceof WAStickerAdapter) {
                            WAStickerAdapter wAStickerAdapter = (WAStickerAdapter) groupAdapter;
                            WAImage wAImage = (WAImage) wAStickerAdapter.getItem(positionInfo.localPosition);
                            if (wAImage != null) {
                                boolean adding;
                                if (wAExportActivity.selectedImages.contains(wAImage)) {
                                    adding = false;
                                } else {
                                    adding = true;
                                }
                                // The selection must stay between its lower and upper bounds
                                if (adding ? wAExportActivity.selectedImages.size() >= 30 : wAExportActivity.selectedImages.size() <= 3) {
                                    wAExportActivity.showSelectionLimitSnackbar();
                                    return;
                                }
                                // mCheckedChanges keeps the images toggled an odd number of times,
                                // since a second toggle removes the entry instead of adding it.
                                if (!wAExportActivity.mCheckedChanges.remove(wAImage)) {
                                    wAExportActivity.mCheckedChanges.add(wAImage);
                                }
                                if (adding) {
                                    wAExportActivity.selectedImages.add(wAImage);
                                } else {
                                    wAExportActivity.selectedImages.remove((Object) wAImage);
                                }
                                for (int i = 0; i < wAStickerAdapter.getItemCount(); i++) {
                                    Object item = wAStickerAdapter.getItem(i);
                                    if (wAExportActivity.selectedImages.contains(item)) {
                                        wAExportActivity.selectedImages.add((WAImage) item);
                                    }
                                }
                                wAExportActivity.updateCounter();
                                // The whole list is rebound, not just the tapped row.
                                groupRecyclerViewAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }
    }
}
