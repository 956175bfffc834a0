/*
 * Forwards a click from the image list to the pager fragment's captureImage2, but only while both
 * fragments are usable. The image fragment must not be reported dead by UtilsCommon, and the pager
 * fragment must not be reported gone by Utils.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.fragments.PhotoChooserImageFragment;
import com.velvador.photostudio.fragments.PhotoChooserPagerFragment;
import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Objects;

/**
 * The camera item was clicked: the pager fragment opens the camera; the holder and view are
 * ignored.
 */
public final class PhotoChooserItemClickListener implements OnItemClickListener {
    public final PhotoChooserImageFragment imageFragment;
    public final PhotoChooserPagerFragment pagerFragment;

    public PhotoChooserItemClickListener(PhotoChooserImageFragment imageFragment,
                                         PhotoChooserPagerFragment pagerFragment) {
        this.imageFragment = imageFragment;
        this.pagerFragment = pagerFragment;
    }

    @Override
    public final void onItemClick(RecyclerView.ViewHolder holder, View view) {
        PhotoChooserImageFragment imageFragment = this.imageFragment;
        PhotoChooserPagerFragment pagerFragment = this.pagerFragment;
        Objects.requireNonNull(imageFragment);
        // Only the image fragment is null-checked above; the pager fragment goes straight to
        // Utils.isFragmentGone.
        if (!UtilsCommon.isFragmentDead(imageFragment) && !Utils.isFragmentGone(pagerFragment)) {
            pagerFragment.captureImage2();
        }
    }
}
