package unnamed;

import android.app.Activity;
import android.view.View;

import com.velvador.photostudio.wastickers.activities.WANewStickersActivity;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * "Create stickers" on the new stickers screen: closes it with RESULT_OK, so the stickers tab
 * starts making the new stickers.
 */
public final class CreateStickersClickListener implements View.OnClickListener {
    public final WANewStickersActivity activity;

    public CreateStickersClickListener(WANewStickersActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (UtilsCommon.isFinishingOrDestroyed(activity)) return;
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
