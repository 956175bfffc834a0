/*
 * When the dialog interface it listens to is cancelled, cancels the held WebDialog as well.
 */
package unnamed

import android.content.DialogInterface
import com.facebook.internal.WebDialog

class WebDialogCancelListener(private val dialog: WebDialog) :
    DialogInterface.OnCancelListener {
    override fun onCancel(dialogInterface: DialogInterface) {
        dialog.cancel()
    }
}
