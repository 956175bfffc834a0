/*
 * Finishes a web share once the WebShareProcessor reports its result. It acts only on a true
 * result, while the processor's host is available and its shareItem is still the item captured
 * here. It then takes one of three routes by the item's package: an AppHelpers.isInstagram target
 * gets a SEND intent with the remote result file and either a tag dialog or a direct start, an
 * isFacebook target goes through shareToFacebook, and other targets get a generic SEND intent,
 * with extra data filled in when AppHelpers.isSnapchat matches.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.fragments.ShareToInstagramDialogFragment;
import com.velvador.photostudio.models.AppShareItem;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.web.WebShareProcessor;

import java.io.File;

public final class WebShareResultCallback implements KtUtils.OnPostExecute<Boolean> {
    public final WebShareProcessor processor;
    public final AppShareItem item;
    public final Context context;

    public WebShareResultCallback(WebShareProcessor webShareProcessor, AppShareItem appShareItem, Context context) {
        this.processor = webShareProcessor;
        this.item = appShareItem;
        this.context = context;
    }

    @Override
    public final void onResult(Boolean result) {

        WebShareProcessor processor = this.processor;
        AppShareItem item = this.item;
        Context context = this.context;
        Boolean success = result;

        // Null or false results and stale items are ignored silently; the == check means a
        // distinct item object counts as stale even when it holds equal values.
        if(!Utils.isActivityOrFragmentUnavailable(processor.host) && item == processor.shareItem
                && success != null && success) {

            if(AppHelpers.isInstagram(item.getPackageName())) {
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setClassName(item.getPackageName(), item.getClassName());

                intent.setType(item.kind == ProcessingResultEvent.Kind.VIDEO ? "video/*" : "image/*");
                Uri uriFile = Utils.getFileUri(context, processor.remoteResultFile);
                // Read permission is granted on the file URI before it is attached as the stream,
                // so the receiving app can open it.
                Utils.grantReadUriPermissions(context, intent, uriFile);
                intent.putExtra("android.intent.extra.STREAM", uriFile);

                String debug = "read=" + processor.shareData.getIgData().getShowIgTagDialog() + ", adr=" + processor;
                // When the share data asks for the tag dialog and newInstance returns one, the
                // intent goes to that dialog and the method returns without starting an activity;
                // onShared is then forwarded only from the dialog's onShared, while cancel and
                // error are ignored.
                if (processor.shareData.getIgData().getShowIgTagDialog()) {

                    ShareToInstagramDialogFragment igDialog = ShareToInstagramDialogFragment.newInstance(
                            processor.host,
                            intent,
                            "web_tab",
                            processor.shareData.getHashtag(),
                            false,
                            null,
                            null
                    );
                    // A null dialog falls through to the direct start below.
                    if (igDialog != null) {
                        igDialog.callback = new ShareToInstagramDialogFragment.Callback() {
                            @Override
                            public void onShared() {
                                if (processor.shareCallback != null) {
                                    processor.shareCallback.onShared();
                                }
                            }

                            @Override
                            public void onCancel() {
                            }

                            @Override
                            public void onShareError(Throwable error) {
                            }
                        };
                        return;
                    }
                }
                context.startActivity(intent);

                // This route calls shareCallback.onShared directly, while the other two routes
                // call processor.trackShare.
                if (processor.shareCallback != null) {
                    processor.shareCallback.onShared();
                }
            } else if (AppHelpers.isFacebook(item.getPackageName())
                    && AppHelpers.shareToFacebook(context, Uri.fromFile(processor.remoteResultFile), processor.shareData.getHashtag())) {
                // This branch counts as shared only when shareToFacebook returns true; otherwise the generic
                // send path below is used.
                processor.trackShare(item);
            } else {

                Intent intent = new Intent("android.intent.action.SEND");
                // An empty class name targets the package only and lets the system choose the
                // activity; otherwise the exact component is set.
                if (TextUtils.isEmpty(item.getClassName())) {
                    intent.setPackage(item.getPackageName());
                } else {
                    intent.setClassName(item.getPackageName(), item.getClassName());
                }

                intent.setType(item.kind == ProcessingResultEvent.Kind.VIDEO ? "video/*" : "image/*");
                File resultFile = processor.remoteResultFile;
                // Without a result file the intent is sent with no stream attached.
                if (resultFile != null) {
                    Uri uriFile = Utils.getFileUri(context, resultFile);
                    Utils.grantReadUriPermissions(context, intent, uriFile);
                    intent.putExtra("android.intent.extra.STREAM", uriFile);
                }

                if (AppHelpers.isSnapchat(item.getPackageName())) {
                    AppHelpers.fillWebShareSnapchatIntent(context, intent, processor.stickerFile, processor.shareData.getScData());
                }

                // A failed start is printed and reported through AnalyticsUtils, and trackShare
                // still runs afterwards.
                try {
                    context.startActivity(intent);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    AnalyticsUtils.reportException(throwable, context);
                }
                processor.trackShare(item);
            }
        }
    }
}
