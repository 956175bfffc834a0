package unnamed;

import android.content.Context;
import android.widget.ImageView;

import com.velvador.photostudio.fragments.PhotoChooserPagerFragment;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.ImageUriPair;
import com.velvador.photostudio.services.CacheAndUpload;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.models.AnalyticsInfo;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The recent photo's model is ready: it is added; one with no remote copy yet is uploaded in the
 * background first.
 */
public final class RecentSelectionCallback implements KtUtils.OnPostExecute<CropNRotateModel> {
    public final PhotoChooserPagerFragment fragment;
    public final String remoteUri;
    public final ImageView view;
    public final int viewId;

    public RecentSelectionCallback(PhotoChooserPagerFragment fragment, String remoteUri, ImageView view, int viewId) {
        this.fragment = fragment;
        this.remoteUri = remoteUri;
        this.view = view;
        this.viewId = viewId;
    }

    @Override
    public void onResult(CropNRotateModel model) {
        if (model == null || UtilsCommon.isDead(fragment)) return;
        if (remoteUri == null || remoteUri.isEmpty()) {
            Context context = fragment.requireContext();
            ArrayList<ImageUriPair> pairs = new ArrayList<>(1);
            pairs.add(model.uriPair);
            CacheAndUpload.submitPairs(context, fragment.getSessionId(), pairs, fragment.isMultiPhotoTemplate(),
                    AnalyticsInfo.create(fragment.mTemplate,
                            AnalyticsEvent.ProcessingType.getProcessingType(context, fragment.mTemplate)),
                    AnalyticsEvent.ProcessingStage.UploadBg_1);
        }
        fragment.addPhotos(Collections.singletonList(model), null, view, viewId, null, null, null);
    }
}
