/*
 * Starts the combo edit on tap. It hides the keyboard and both views, shows the progress bar, then
 * runs the fragment's editCombo in a coroutine kept in fragment.job.
 */
package unnamed

import android.view.View
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import com.velvador.photostudio.fragments.EditComboDialogFragment
import com.velvador.stickers.utils.UtilsCommon
import kotlinx.coroutines.launch

class EditComboClickListener(
	private val fragment: EditComboDialogFragment, private val primaryView: View,
	private val secondaryView: View, private val progressBar: ProgressBar
) : View.OnClickListener {

	override fun onClick(view: View) {
		val TAG = EditComboDialogFragment.TAG
		// Returns before any view change when the fragment fails this check.
		if (UtilsCommon.isFragmentInvalid(fragment)) return

		UtilsCommon.hideKeyboard(primaryView)

		primaryView.visibility = View.GONE

		secondaryView.visibility = View.GONE
		progressBar.visibility = View.VISIBLE

		// An edit that is still running is not started again
		if (fragment.job != null && !fragment.job!!.isCancelled) {
			return
		}

		// lifecycleScope cancels this coroutine when the fragment's lifecycle is destroyed.
		fragment.job = fragment.lifecycleScope.launch { fragment.editCombo() }
	}
}
