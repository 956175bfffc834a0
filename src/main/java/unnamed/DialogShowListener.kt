/*
 * When the dialog appears, sends clicks on its neutral button to an Instagram link handler.
 */
package unnamed

import android.content.Context
import android.content.DialogInterface
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.velvador.photostudio.fragments.ProcessingServerErrorDialogFragment

class DialogShowListener(
	val dialog: AlertDialog,
	private val fragment: ProcessingServerErrorDialogFragment,
	private val context: Context
) : DialogInterface.OnShowListener {

	override fun onShow(di: DialogInterface) {
		val TAG = ProcessingServerErrorDialogFragment.TAG;
		// Buttons exist only after the dialog is created, so the lookup runs here; a dialog
		// without a neutral button yields null and nothing is attached.
		val instagramButton: Button? = dialog.getButton(DialogInterface.BUTTON_NEUTRAL)

		if (instagramButton != null) {
			instagramButton.setOnClickListener(InstagramLinkClickListener(fragment, context))
		}
	}
}
