package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.velvador.photostudio.fragments.WebErrorAlertDialog;
import com.velvador.stickers.utils.UtilsCommon;

/** "Retry" after a failed link job: the screen starts again from its own intent. */
public final class WebErrorRetryClickListener implements DialogInterface.OnClickListener {
    public final WebErrorAlertDialog dialog;

    public WebErrorRetryClickListener(WebErrorAlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        if (UtilsCommon.isFragmentDead(dialog)) return;
        Activity activity = dialog.getActivity();
        if (activity == null || activity.isFinishing()) return;
        Intent intent = new Intent(activity.getIntent());
        activity.finish();
        activity.startActivity(intent);
    }
}
