package unnamed;

import android.content.DialogInterface;

import com.velvador.photostudio.wastickers.fragments.SNDStickersResultFragment;

public final class StickersResultDialogListener implements DialogInterface.OnClickListener {
    public final SNDStickersResultFragment fragment;

    public StickersResultDialogListener(SNDStickersResultFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Every dialog button, whatever which is, resets the lock time (pausedAtMillis) to zero.
        fragment.pausedAtMillis = 0L;
    }
}
