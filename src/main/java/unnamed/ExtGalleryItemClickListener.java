package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.fragments.PhotoChooserImageFragment;
import com.velvador.photostudio.fragments.PhotoChooserPagerFragment;
import com.velvador.stickers.utils.UtilsCommon;

/** "Gallery" cell of the photo grid: opens the system picker (any gallery app). */
public final class ExtGalleryItemClickListener implements OnItemClickListener {
    public final PhotoChooserImageFragment fragment;
    public final PhotoChooserPagerFragment pagerFragment;

    public ExtGalleryItemClickListener(PhotoChooserImageFragment fragment, PhotoChooserPagerFragment pagerFragment) {
        this.fragment = fragment;
        this.pagerFragment = pagerFragment;
    }

    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, View v) {
        if (UtilsCommon.isDead(fragment) || pagerFragment == null) return;
        pagerFragment.selectImage2(null);
    }
}
