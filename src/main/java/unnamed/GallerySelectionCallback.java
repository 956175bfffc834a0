package unnamed;

import android.widget.ImageView;

import com.velvador.photostudio.fragments.PhotoChooserPagerFragment;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

/** The gallery photos are ready: the pending selection is done and the photos are added. */
public final class GallerySelectionCallback implements KtUtils.OnPostExecute<List<CropNRotateModel>> {
    public final PhotoChooserPagerFragment fragment;
    public final ImageView view;
    public final int viewId;

    public GallerySelectionCallback(PhotoChooserPagerFragment fragment, ImageView view, int viewId) {
        this.fragment = fragment;
        this.view = view;
        this.viewId = viewId;
    }

    @Override
    public void onResult(List<CropNRotateModel> models) {
        if (UtilsCommon.isDead(fragment)) return;
        fragment.setPendingSelection(null, null);
        if (UtilsCommon.isEmpty(models)) return;
        fragment.addPhotos(models, null, view, viewId, null, null, null);
    }
}
