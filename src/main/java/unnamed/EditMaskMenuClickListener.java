package unnamed;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.velvador.photostudio.activities.EditMaskActivity;
import com.velvador.photostudio.activities.PostprocessingActivity;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

/** "Edit mask" in the postprocessing toolbar: opens the mask editor on the current result. */
public final class EditMaskMenuClickListener implements Toolbar.OnMenuItemClickListener {
    public final PostprocessingActivity activity;

    public EditMaskMenuClickListener(PostprocessingActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() != R.id.edit_mask) return false;
        if (UtilsCommon.isFinishingOrDestroyed(activity) || activity.isStateSaved() || activity.mResultInfo == null) return true;
        AnalyticsEvent.editMaskTapped(activity, "postprocessing");
        Intent intent = EditMaskActivity.newIntent(activity, activity.mResultInfo.getLastResultEvent(),
                activity.mTemplateModel, null, null);
        activity.startActivityForResult(intent, 1956);
        return true;
    }
}
