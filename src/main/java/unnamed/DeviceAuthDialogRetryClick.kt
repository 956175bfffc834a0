/*
 * On a dialog button click, rebuilds the dialog's content view with b0(false) and installs it.
 * When the dialog's z is non-null, it is then passed to i0.
 */
package unnamed

import android.content.DialogInterface
import com.facebook.login.DeviceAuthDialog

class DeviceAuthDialogRetryClick(private val deviceAuthDialog: DeviceAuthDialog) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        val content = deviceAuthDialog.b0(false)
        deviceAuthDialog.dialog?.setContentView(content)
        val request = deviceAuthDialog.z
        if (request != null) {
            deviceAuthDialog.i0(request)
        }
    }
}
