package unnamed;

import android.view.View;

import com.velvador.photostudio.wastickers.SNDStickersModel;
import com.velvador.photostudio.wastickers.WAImage;
import com.velvador.photostudio.wastickers.activities.WAExportActivity;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * Export button: a selection outside 3..30 stickers only shows the limit hint. Otherwise the
 * selected stickers join the last added ones and become the exported ("pro") ones, the model is
 * saved, and WhatsApp is asked to add the pack.
 */
public final class ExportClickListener implements View.OnClickListener {
    public final WAExportActivity activity;

    public ExportClickListener(WAExportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (UtilsCommon.isActivityDestroyed(activity)) return;
        if (!activity.isSelectionValid()) {
            activity.showSelectionLimitSnackbar();
            return;
        }
        SNDStickersModel model = SNDStickersModel.load(activity);
        for (WAImage image : activity.selectedImages) {
            if (!model.pendingImages.contains(image)) model.pendingImages.add(image);
        }
        for (WAImage image : model.pendingImages) {
            if (image != null) image.pro = activity.selectedImages.contains(image);
        }
        SNDStickersModel.save(activity, model, false);
        activity.mCheckedChanges.clear();
        activity.addStickerClient.addStickerPack("pl_sticker_tab_pack", activity.getString(R.string.app_name), "com.whatsapp");
    }
}
