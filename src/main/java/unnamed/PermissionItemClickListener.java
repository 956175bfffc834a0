package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.fragments.PhotoChooserPagerFragment;
import com.velvador.stickers.utils.UtilsCommon;

/** Permission cell of the photo grid: asks for the storage permission, with rationale. */
public final class PermissionItemClickListener implements OnItemClickListener {
    public final PhotoChooserPagerFragment pagerFragment;

    public PermissionItemClickListener(PhotoChooserPagerFragment pagerFragment) {
        this.pagerFragment = pagerFragment;
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, View v) {
        if (pagerFragment == null || UtilsCommon.isDead(pagerFragment)) return;
        pagerFragment.requestStoragePermission(true);
    }
}
