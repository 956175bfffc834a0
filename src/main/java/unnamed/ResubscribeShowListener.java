package unnamed;

import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velvador.photostudio.fragments.ResubscribeDialogFragment;

/** Once the resubscribe dialog shows, links in its message (e.g. to the store) can be tapped. */
public final class ResubscribeShowListener implements DialogInterface.OnShowListener {
    public final ResubscribeDialogFragment fragment;
    public final AlertDialog dialog;

    public ResubscribeShowListener(ResubscribeDialogFragment fragment, AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface d) {
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) message.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
