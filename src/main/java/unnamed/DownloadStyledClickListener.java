package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.fragments.ShareListFragment;
import com.velvador.stickers.utils.UtilsCommon;

/** "Download" in the share list: the result is saved to the device. */
public final class DownloadStyledClickListener implements OnItemClickListener {
    public final ShareListFragment fragment;
    public final ShareListFragment.Client client;

    public DownloadStyledClickListener(ShareListFragment fragment, ShareListFragment.Client client) {
        this.fragment = fragment;
        this.client = client;
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, View v) {
        if (UtilsCommon.isFragmentUnavailable(fragment)) return;
        client.setPreviewState(false, true);
    }
}
