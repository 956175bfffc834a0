package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.velvador.photostudio.activities.WebShareActivity;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * Share in the web share toolbar (provider 0): the system share sheet opens with the share link,
 * or the result link when there is no share link.
 */
public final class ShareMenuItemClickListener implements Toolbar.OnMenuItemClickListener {
    public final WebShareActivity activity;

    public ShareMenuItemClickListener(WebShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() != R.id.share) return false;
        if (UtilsCommon.isFinishingOrDestroyed(activity) || activity.shareData == null) return true;
        Uri link = activity.shareData.getShareUrl() != null
                ? activity.shareData.getShareUrl() : activity.shareData.getRemoteResultUri();
        if (link == null) return true;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link.toString());
        try {
            activity.startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }
}
