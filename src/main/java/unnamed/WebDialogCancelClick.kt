/*
 * Cancels the held WebDialog when the attached view is clicked.
 */
package unnamed

import android.view.View
import com.facebook.internal.WebDialog

class WebDialogCancelClick(private val dialog: WebDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.cancel()
    }
}
