package unnamed;

import android.content.Context;
import android.widget.ImageView;

import com.velvador.photostudio.fragments.PhotoChooserPagerFragment;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

/** The web photos are ready: the pending selection is done and the photos are added. */
public final class WebSelectionCallback implements KtUtils.OnPostExecute<List<CropNRotateModel>> {
    public final PhotoChooserPagerFragment fragment;
    public final Context context;
    public final ImageView view;
    public final int viewId;
    public final String imageId;
    public final String iws;

    public WebSelectionCallback(PhotoChooserPagerFragment fragment, Context context, ImageView view, int viewId,
                                String imageId, String iws) {
        this.fragment = fragment;
        this.context = context;
        this.view = view;
        this.viewId = viewId;
        this.imageId = imageId;
        this.iws = iws;
    }

    @Override
    public void onResult(List<CropNRotateModel> models) {
        if (UtilsCommon.isDead(fragment)) return;
        fragment.setPendingSelection(null, null);
        if (UtilsCommon.isEmpty(models)) return;
        fragment.addPhotos(models, iws, view, viewId, imageId, null, null);
    }
}
