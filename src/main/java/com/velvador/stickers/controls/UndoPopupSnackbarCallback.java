/*
 * Receives the shown and dismissed notifications of each undo snackbar that UndoPopup.show
 * creates, which passes the popup in.
 */
package com.velvador.stickers.controls;

import com.google.android.material.snackbar.Snackbar;

public class UndoPopupSnackbarCallback extends Snackbar.Callback {
    public UndoPopupSnackbarCallback(final UndoPopup popup) {
    }

    @Override
    public void onShown(final Snackbar snackbar) {
    }

    @Override
    public void onDismissed(final Snackbar snackbar, final int event) {
    }
}
