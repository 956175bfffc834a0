package unnamed;

import android.view.View;

import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.stickers.utils.UtilsCommon;

/** "Gallery" in the camera no-permissions view: switches to the gallery pager. */
public final class GalleryPermissionClickListener implements View.OnClickListener {
    public final NewPhotoChooserActivity activity;

    public GalleryPermissionClickListener(NewPhotoChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (UtilsCommon.isActivityFinishing(activity)) return;
        activity.onCameraClicked();
    }
}
