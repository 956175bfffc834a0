/*
 * Sends the dialog's share intent to the app picked from its list, by setting the intent's
 * component to the item's package and class name before calling launchShare.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.fragments.ShareToInstagramDialogFragment;
import com.velvador.photostudio.models.AppShareItem;
import com.velvador.stickers.utils.UtilsCommon;

public final class ShareToInstagramItemClickListener implements OnItemClickListener {
    public final ShareToInstagramDialogFragment fragment;

    public ShareToInstagramItemClickListener(ShareToInstagramDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onItemClick(RecyclerView.ViewHolder vh, View v) {
        ShareToInstagramDialogFragment fragment = this.fragment;
        // Clicks are dropped while the fragment is unavailable, while its apps adapter is not yet
        // set, and for holders with no adapter position.
        if (!UtilsCommon.isFragmentUnavailable(fragment) && fragment.appsAdapter != null) {
            int position = vh.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                AppShareItem item = fragment.appsAdapter.getItem(position);
                if (item != null) {
                    // The same shareIntent object is reused, so each click overwrites the
                    // component set by the one before.
                    fragment.shareIntent.setClassName(item.getPackageName(), item.getClassName());
                    fragment.launchShare(fragment.shareIntent);
                }
            }
        }
    }
}
