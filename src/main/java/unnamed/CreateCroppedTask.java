package unnamed;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.velvador.photostudio.fragments.CropNRotateFragment;
import com.velvador.photostudio.models.ConstructorModel;
import com.velvador.photostudio.models.CropNRotateModel;

import kotlin.jvm.functions.Function0;

/**
 * Background part of returning a crop to the constructor: the first photo is cropped into the
 * constructor's original file and checked for a face. Returns the cropped uri and whether a face
 * was found, or null when cropping failed.
 */
public final class CreateCroppedTask implements Function0<Pair<Uri, Boolean>> {
    public final CropNRotateModel model;
    public final Context context;
    public final String cropName;

    public CreateCroppedTask(CropNRotateFragment fragment, Context context, String cropName) {
        this.model = fragment.models[0];
        this.context = context;
        this.cropName = cropName;
    }

    @Override
    public Pair<Uri, Boolean> invoke() {
        try {
            return ConstructorModel.createCropped(context, model, cropName, true);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }
}
