package unnamed;

import android.Manifest;
import android.view.View;

import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.fragments.PhotoChooserPagerFragment;
import com.velvador.stickers.utils.UtilsCommon;

/** Button of the camera no-permissions view: asks for the camera permission again. */
public final class EmptyViewClickListener implements View.OnClickListener {
    public final NewPhotoChooserActivity activity;

    public EmptyViewClickListener(NewPhotoChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (UtilsCommon.isActivityFinishing(activity)) return;
        PhotoChooserPagerFragment pager = activity.findPagerFragment();
        if (pager != null) {
            pager.requestPermissions(true, Manifest.permission.CAMERA);
        }
    }
}
