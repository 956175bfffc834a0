/*
 * Forwards a tap on any item in the image chooser list to the parent pager fragment's
 * captureImage2. It ignores which item or view was tapped, and does nothing if either fragment is
 * no longer usable.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.fragments.PhotoChooserImageFragment;
import com.velvador.photostudio.fragments.PhotoChooserPagerFragment;
import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

final public class ImageItemClickForwarder implements OnItemClickListener {

    public final PhotoChooserImageFragment imageFragment;
    public final PhotoChooserPagerFragment pagerFragment;

    public ImageItemClickForwarder(PhotoChooserImageFragment imageFragment,
                                          PhotoChooserPagerFragment pagerFragment) {
        this.imageFragment = imageFragment;
        this.pagerFragment = pagerFragment;
    }


    @Override
    public void onItemClick(RecyclerView.ViewHolder holder, View view) {
        PhotoChooserImageFragment imf = imageFragment;
        PhotoChooserPagerFragment parent = pagerFragment;

        // Both fragments are checked, each with a different helper: the tap comes from the child
        // fragment, but the call goes to the parent.
        if (UtilsCommon.isDead(imf)) {
            return;
        }

        if (Utils.isFragmentUnavailable(parent)) {
            return;
        }

        parent.captureImage2();
    }
}
