package unnamed;

import android.view.View;

import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.fragments.PhotoChooserWebTutorialDialogFragment;
import com.velvador.stickers.utils.UtilsCommon;

/** Title tap: shows the template's web tutorial again; the help icon hides while it shows. */
public final class WebTutorialHelpListener implements View.OnClickListener {
    public final NewPhotoChooserActivity activity;

    public WebTutorialHelpListener(NewPhotoChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (UtilsCommon.isActivityFinishing(activity)) return;
        if (PhotoChooserWebTutorialDialogFragment.showIfNeeded(activity, activity.templateModel, activity.dismissListener, true)) {
            activity.setHelpIconVisible(false);
        }
    }
}
