/*
 * Once the dialog is shown, sets the click listener of the button returned by a(-1) to a
 * DumpPhotosConfirmClickListener bound to the fragment and the dialog.
 */
package unnamed;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.velvador.photostudio.fragments.DumpUserPhotosDialogFragment;

public final class DumpPhotosDialogShowListener implements DialogInterface.OnShowListener {
    public final DumpUserPhotosDialogFragment fragment;
    public final AlertDialog dialog;

    public DumpPhotosDialogShowListener(DumpUserPhotosDialogFragment proxy, AlertDialog dialog) {
        fragment = proxy;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        DumpUserPhotosDialogFragment proxy = fragment;

        AlertDialog finalDialog = this.dialog;
        // The dialog captured at construction is used, not the interface passed in, because only
        // AlertDialog exposes a.
        finalDialog.a(-1).setOnClickListener(new DumpPhotosConfirmClickListener(proxy, finalDialog));
    }
}
