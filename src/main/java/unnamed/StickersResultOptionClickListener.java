/*
 * Routes clicks on the option views of the stickers result fragment. Create opens the tab
 * fragment's photo chooser, change photo asks for confirmation in a dialog, update starts the new
 * stickers activity for a result, and export starts the export activity when canExport is set.
 * Each handled click marks the fragment as launched and logs a result action with its event name.
 * The portrait activity classes are used when Utils.shouldHoldPortrait returns true.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.wastickers.activities.WAExportActivity;
import com.velvador.photostudio.wastickers.activities.WAExportActivityPortrait;
import com.velvador.photostudio.wastickers.activities.WANewStickersActivity;
import com.velvador.photostudio.wastickers.activities.WANewStickersActivityPortrait;
import com.velvador.photostudio.wastickers.fragments.SNDStickersResultFragment;
import com.velvador.photostudio.wastickers.fragments.SNDStickersTabFragment;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

public final class StickersResultOptionClickListener implements View.OnClickListener {
    public final SNDStickersResultFragment resultFragment;
    public final SNDStickersTabFragment tabFragment;
    public final Context context;

    public StickersResultOptionClickListener(SNDStickersResultFragment resultFragment,
                                             SNDStickersTabFragment tabFragment,
                                             Context context) {
        this.resultFragment = resultFragment;
        this.tabFragment = tabFragment;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        SNDStickersResultFragment resultFragment = this.resultFragment;
        SNDStickersTabFragment tabFragment = this.tabFragment;
        Context context = this.context;
        // event stays null when the view matches no branch, or when export is clicked while
        // canExport is false, and then nothing is logged.
        String event = null;
        // Clicks are ignored once either fragment is unavailable or the result fragment has
        // already saved its state.
        if (!UtilsCommon.isFragmentUnavailable(resultFragment) && !Utils.isUnavailable(tabFragment) && !resultFragment.isStateSaved()) {
            if (view == resultFragment.createStickersView) {
                tabFragment.openPhotoChooser(false);
                resultFragment.markLaunched();
                event = "create_stickers";
            } else if (view == resultFragment.changePhotoButton) {
                // Each of the dialog's OK, Cancel and on-cancel listeners holds the result
                // fragment; only the OK listener also gets the context and the tab fragment.
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog);
                builder.setTitle(R.string.snd_new_stickers_title)
                        .setMessage(R.string.snd_new_stickers_body)
                        .setPositiveButton(R.string.ok, new ChangePhotoConfirmListener(resultFragment, context, tabFragment))
                        .setNegativeButton(R.string.cancel, new StickersResultDialogListener(resultFragment))
                        .setOnCancelListener(new ChangePhotoCancelListener(resultFragment))
                        .show();
                // markLaunched runs as soon as the dialog is shown, before the user answers it.
                resultFragment.markLaunched();
                event = "change_photo_ask";
            } else if (view == resultFragment.updateButton) {
                Intent intent = new Intent(context,
                        Utils.shouldHoldPortrait(context) ? WANewStickersActivityPortrait.class : WANewStickersActivity.class);
                // 45444 is the request code this launch's result comes back with to the result
                // fragment.
                resultFragment.startActivityForResult(intent, 45444);
                resultFragment.markLaunched();
                event = "generate_new";
            } else if (view == resultFragment.exportButton && resultFragment.canExport) {
                Intent intent = new Intent(context,
                        Utils.shouldHoldPortrait(context) ? WAExportActivityPortrait.class : WAExportActivity.class);
                resultFragment.startActivity(intent);
                resultFragment.markLaunched();
                event = "export_to_whatsapp";
            }
            if (event != null) {
                AnalyticsEvent.stickersResultAction(context, event, null);
            }
        }
    }
}
