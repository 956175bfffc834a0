package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import com.velvador.photostudio.wastickers.fragments.SNDStickersResultFragment;
import com.velvador.photostudio.wastickers.fragments.SNDStickersTabFragment;
import com.velvador.stickers.utils.UtilsCommon;

/**
 * "OK" in the new-stickers dialog of the stickers result screen: the tap lock is released and the
 * photo chooser opens to change the photo.
 */
public final class ChangePhotoConfirmListener implements DialogInterface.OnClickListener {
    public final SNDStickersResultFragment resultFragment;
    public final Context context;
    public final SNDStickersTabFragment tabFragment;

    public ChangePhotoConfirmListener(SNDStickersResultFragment resultFragment, Context context,
                                      SNDStickersTabFragment tabFragment) {
        this.resultFragment = resultFragment;
        this.context = context;
        this.tabFragment = tabFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        resultFragment.pausedAtMillis = 0L;
        if (UtilsCommon.isFragmentUnavailable(resultFragment) || UtilsCommon.isFragmentGone(tabFragment)) return;
        tabFragment.openPhotoChooser(true);
    }
}
