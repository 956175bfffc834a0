/*
 * On click, looks up the launcher activity of one fixed app package and, if one is found, builds
 * an image SEND intent and hands it, together with an AppShareItem, to ShareActivity.shareWithApp.
 * Nothing happens when the activity is unavailable, its instance state is already saved, or the
 * package has no launcher activity.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.velvador.photostudio.activities.ShareActivity;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.fragments.ShareToInstagramDialogFragment;
import com.velvador.photostudio.models.AppShareItem;
import com.velvador.photostudio.utils.ShareActivityHelper;
import com.velvador.stickers.utils.UtilsCommon;

public final class InstagramShareClickListener implements View.OnClickListener {
    public final ShareActivity activity;

    public InstagramShareClickListener(ShareActivity shareActivity) {
        this.activity = shareActivity;
    }

    @Override
    public final void onClick(View view) {
        ShareActivity shareActivity = this.activity;
        if (!UtilsCommon.isActivityUnavailable(shareActivity) && !shareActivity.isStateSaved()) {
            PackageManager packageManager = shareActivity.getPackageManager();
            String instagramTag = ShareToInstagramDialogFragment.fragmentTag;
            Intent launchIntent = new Intent("android.intent.action.MAIN");

            launchIntent.addCategory("android.intent.category.LAUNCHER");
            launchIntent.setPackage("com.instagram.android");

            // resolveActivity with flags 0 returns null when no matching launcher activity is
            // installed, which ends the click with no effect.
            ResolveInfo resolveInfo = packageManager.resolveActivity(launchIntent, 0);
            if (resolveInfo != null) {
                // The ResolveInfo's resolvePackageName is overwritten before the object is placed
                // into the AppShareItem.
                resolveInfo.resolvePackageName = "stub_resolve_pkg_share_to_ig";
            }
            if (resolveInfo != null) {
                String helperTag = ShareActivityHelper.tag;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("image/*");
                if (!UtilsCommon.isNullOrEmpty(null)) {
                    ShareActivityHelper.attachShareStream(shareActivity, shareIntent, null);
                    throw null;
                }
                ProcessingResultEvent.Kind kind = shareActivity.mProcessingResult.kind;
                if (kind == ProcessingResultEvent.Kind.GIF) {
                    kind = ProcessingResultEvent.Kind.VIDEO;
                }
                AppShareItem shareItem = new AppShareItem(null, kind, resolveInfo);
                shareActivity.shareWithApp(shareIntent, shareItem);
            }
        }
    }
}
