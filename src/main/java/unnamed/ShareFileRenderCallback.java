package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.velvador.photostudio.draw.ShareDrawTransitionActivity;
import com.velvador.photostudio.draw.ShareDrawTransitionFragment;
import com.velvador.photostudio.models.AppShareItem;
import com.velvador.photostudio.utils.ShareActivityHelper;
import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.File;

/**
 * The drawing video is rendered: it is shared to the chosen app. A sticker file, when given, goes
 * along as the interactive asset (Instagram stories).
 */
public final class ShareFileRenderCallback implements ShareDrawTransitionFragment.RenderCallback {
    public final ShareDrawTransitionActivity activity;
    public final String packageName;
    public final AppShareItem appItem;
    public final Intent shareIntent;
    public final File file;

    public ShareFileRenderCallback(ShareDrawTransitionActivity activity, String packageName, AppShareItem appItem,
                                   Intent shareIntent, File file) {
        this.activity = activity;
        this.packageName = packageName;
        this.appItem = appItem;
        this.shareIntent = shareIntent;
        this.file = file;
    }

    @Override
    public void onRendered(String savedVideo) {
        if (savedVideo == null || UtilsCommon.isFinishingOrDestroyed(activity)) return;
        shareIntent.setType("video/*");
        ShareActivityHelper.attachShareStream(activity, shareIntent, Uri.parse(savedVideo));
        if (file != null) {
            Uri stickerUri = Utils.getFileUri(activity.getApplicationContext(), file);
            Utils.grantReadUriPermissions(activity.getApplicationContext(), shareIntent, stickerUri);
            shareIntent.putExtra("interactive_asset_uri", stickerUri);
        }
        if (packageName != null && appItem.resolveInfo != null) {
            shareIntent.setClassName(packageName, appItem.resolveInfo.activityInfo.name);
        }
        try {
            activity.startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
