/*
 * When run, calls f0 on the held DeviceAuthDialog.
 */
package unnamed

import com.facebook.login.DeviceAuthDialog

class DeviceAuthDialogPollRunnable(private val deviceAuthDialog: DeviceAuthDialog) : Runnable {
    override fun run() {
        deviceAuthDialog.f0()
    }
}
