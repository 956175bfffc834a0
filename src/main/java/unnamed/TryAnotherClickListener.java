package unnamed;

import android.content.Intent;
import android.view.View;

import com.velvador.photostudio.activities.NewPhotoChooserActivity;
import com.velvador.photostudio.activities.ShareActivity;
import com.velvador.stickers.utils.UtilsCommon;

/** "Try another" on a neuro portrait result: back to the photo chooser of the same template. */
public final class TryAnotherClickListener implements View.OnClickListener {
    public final ShareActivity activity;

    public TryAnotherClickListener(ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (UtilsCommon.isFinishingOrDestroyed(activity)) return;
        Intent intent = NewPhotoChooserActivity.createIntent(activity, activity.mTemplate);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
    }
}
