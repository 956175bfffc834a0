package unnamed;

import android.content.Context;
import android.net.Uri;

import com.velvador.camera.activities.CameraPhotoChooserActivity;
import com.velvador.photostudio.services.FaceFinderService;

import kotlin.jvm.functions.Function0;

/**
 * Background check of a chosen photo: true when the face detector finds no face in it. A
 * detector error counts as a face found, so a failure never rejects the photo.
 */
public final class NoFaceSuccessCallback implements Function0<Boolean> {
    public final CameraPhotoChooserActivity activity;
    public final Context context;
    public final Uri uri;

    public NoFaceSuccessCallback(CameraPhotoChooserActivity activity, Context context, Uri uri) {
        this.activity = activity;
        this.context = context;
        this.uri = uri;
    }

    @Override
    public Boolean invoke() {
        try {
            return !FaceFinderService.hasFaceInUri(context, uri, null);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
