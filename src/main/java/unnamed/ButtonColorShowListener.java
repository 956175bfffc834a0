package unnamed;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.velvador.photostudio.fragments.ConfigAlertDialogFragment;

/** Colours the dialog's OK and cancel buttons once they exist; a null colour is left alone. */
public final class ButtonColorShowListener implements DialogInterface.OnShowListener {
    public final ConfigAlertDialogFragment fragment;
    public final Integer okColor;
    public final AlertDialog dialog;
    public final Integer cancelColor;

    public ButtonColorShowListener(ConfigAlertDialogFragment fragment, Integer okColor, AlertDialog dialog, Integer cancelColor) {
        this.fragment = fragment;
        this.okColor = okColor;
        this.dialog = dialog;
        this.cancelColor = cancelColor;
    }

    @Override
    public void onShow(DialogInterface d) {
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (ok != null && okColor != null) ok.setTextColor(okColor);
        Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (cancel != null && cancelColor != null) cancel.setTextColor(cancelColor);
    }
}
