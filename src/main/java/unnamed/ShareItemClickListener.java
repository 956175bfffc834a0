/*
 * Handles a click on a share-list row. The holder's adapter position is mapped through the group
 * adapter to a local position in the apps adapter. The item found there either shows its
 * alternative targets or is reported as selected to the alt-click listener.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.groups.ShareBaseAdapter;
import com.velvador.photostudio.fragments.ShareListFragment;
import com.velvador.photostudio.models.AppShareItem;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Objects;

public final class ShareItemClickListener implements OnItemClickListener {
    public final ShareListFragment shareListFragment;
    public final AppShareItem.OnAltClickListener altClickListener;

    public ShareItemClickListener(final ShareListFragment shareListFragment, final AppShareItem.OnAltClickListener altClickListener) {
        this.shareListFragment = shareListFragment;
        this.altClickListener = altClickListener;
    }

    @Override
    public final void onItemClick(final RecyclerView.ViewHolder viewHolder, final View view) {
        final ShareListFragment shareListFragment = this.shareListFragment;
        final AppShareItem.OnAltClickListener altClickListener = this.altClickListener;
        Objects.requireNonNull(shareListFragment);
        // The click is ignored when the fragment is unavailable or either adapter is still null.
        if (!UtilsCommon.isFragmentUnavailable(shareListFragment) && shareListFragment.groupAdapter != null && shareListFragment.appsAdapter != null) {
            final int adapterPosition = viewHolder.getAdapterPosition();
            // -1 is RecyclerView.NO_POSITION, which a holder reports when it is no longer bound to
            // a position.
            if (adapterPosition != -1) {
                final GroupRecyclerViewAdapter.PositionInfo value = shareListFragment.groupAdapter.findPositionInfo(adapterPosition);
                // A null position info, or a null item at the local position, also ends the click
                // silently.
                if (value != null) {
                    final AppShareItem item = shareListFragment.appsAdapter.getItem(value.localPosition);
                    if (item != null) {
                        // If the item has alternative targets and showing them returns non-null,
                        // the choice is left to that view and the holder's shared lastClickTime
                        // returns to 0. Otherwise the item is selected at once, including when the
                        // item has alternatives but showing them returns null.
                        if (item.hasAltResolveInfo() && item.showAltResolveInfo(view, altClickListener) != null) {
                            ShareBaseAdapter.ShareItemViewHolder.lastClickTime = 0L;
                        }
                        else {
                            altClickListener.onSelected(item);
                        }
                    }
                }
            }
        }
    }
}
