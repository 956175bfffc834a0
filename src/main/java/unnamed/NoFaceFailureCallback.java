package unnamed;

import android.content.Context;

import com.velvador.camera.activities.CameraPhotoChooserActivity;
import com.velvador.photo.opeapi.exceptions.NoFace;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.utils.ErrorHandler;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

/**
 * Outcome of the no-face check: the progress hides; a photo without a face is refused with the
 * no-face error, any other goes on as the selection.
 */
public final class NoFaceFailureCallback implements KtUtils.OnPostExecute<Boolean> {
    public final CameraPhotoChooserActivity activity;
    public final List<CropNRotateModel> crops;
    public final String source;
    public final Context context;

    public NoFaceFailureCallback(CameraPhotoChooserActivity activity, List<CropNRotateModel> crops, String source, Context context) {
        this.activity = activity;
        this.crops = crops;
        this.source = source;
        this.context = context;
    }

    @Override
    public void onResult(Boolean noFace) {
        if (UtilsCommon.isDestroyed(activity)) return;
        activity.showProgress(false);
        if (Boolean.TRUE.equals(noFace)) {
            ErrorHandler.showErrorToast(context, new NoFace());
        } else {
            activity.handleSelectedImages(crops);
        }
    }
}
