/*
 * When cancellation of the progress dialog is requested, stops the share service session whose id
 * is read from the activity's mSessionId at that moment.
 */
package unnamed

import com.velvador.photostudio.activities.ConstructorActivity
import com.velvador.photostudio.fragments.ProgressDialogFragment
import com.velvador.photostudio.services.WebComboBuilderShareService

class ConstructorCancelListener(private val activity: ConstructorActivity) : ProgressDialogFragment.OnCancelListener {

    override fun onCancelRequested() {
        val sessionId = activity.mSessionId
        WebComboBuilderShareService.Companion.getInstance(activity).stopSession(sessionId)
    }
}
