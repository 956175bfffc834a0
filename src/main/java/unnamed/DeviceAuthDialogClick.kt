/*
 * Forwards a click on the attached view to the dialog's c0 method.
 */
package unnamed

import android.view.View
import com.facebook.login.DeviceAuthDialog

class DeviceAuthDialogClick(private val deviceAuthDialog: DeviceAuthDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        deviceAuthDialog.c0()
    }
}
