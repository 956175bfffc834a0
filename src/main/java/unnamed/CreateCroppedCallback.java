package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.fragments.CropNRotateFragment;
import com.velvador.photostudio.models.ConstructorModel;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.utils.ErrorHandler;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.IOException;

/**
 * The cropped original is ready: the crop goes back to the constructor with it and with the
 * face check (1 found, 0 not found). A failed crop shows the error and the screen stays open.
 */
public final class CreateCroppedCallback implements KtUtils.OnPostExecute<Pair<Uri, Boolean>> {
    public final CropNRotateFragment fragment;
    public final ToolbarActivity activity;
    public final Context context;

    public CreateCroppedCallback(CropNRotateFragment fragment, ToolbarActivity activity, Context context) {
        this.fragment = fragment;
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void onResult(Pair<Uri, Boolean> cropped) {
        if (UtilsCommon.isFinishingOrDestroyed(activity)) return;
        activity.setProgressVisible(false);
        if (cropped == null || cropped.first == null) {
            ErrorHandler.showErrorToast(context, new IOException("Cropping failed"));
            return;
        }
        Intent result = new Intent();
        result.putExtra(CropNRotateModel.TAG, fragment.models);
        result.putExtra(ConstructorModel.EXTRA_CROPPED_ORIGINAL, cropped.first);
        result.putExtra("result_face_found", Boolean.FALSE.equals(cropped.second) ? 0 : 1);
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }
}
