package unnamed;

import android.content.DialogInterface;

import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.stickers.utils.UtilsCommon;

/** The web tutorial closed: the help icon, hidden while it showed, comes back. */
public final class WebTutorialDismissListener implements DialogInterface.OnDismissListener {
    public final NewPhotoChooserActivity activity;

    public WebTutorialDismissListener(NewPhotoChooserActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (UtilsCommon.isActivityFinishing(activity)) return;
        activity.setHelpIconVisible(true);
    }
}
