package unnamed;

import android.content.DialogInterface;

import com.velvador.photostudio.wastickers.fragments.SNDStickersResultFragment;

/** The new-stickers dialog was cancelled: the tap lock of the result screen is released. */
public final class ChangePhotoCancelListener implements DialogInterface.OnCancelListener {
    public final SNDStickersResultFragment fragment;

    public ChangePhotoCancelListener(SNDStickersResultFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        fragment.pausedAtMillis = 0L;
    }
}
