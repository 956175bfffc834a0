/*
 * Handles back presses for MainBaseActivity: a visible search container is closed first, and
 * otherwise the activity's own back listener is consulted.
 */
package unnamed

import android.view.View
import com.velvador.photostudio.activities.BaseActivity
import com.velvador.photostudio.activities.MainBaseActivity
import com.velvador.photostudiopro.R

class MainBaseBackPressedListener(private val mainBaseActivity: MainBaseActivity) : BaseActivity.OnBackPressedListener {
    override fun handleBackPressed(animated: Boolean): Boolean {
        if (mainBaseActivity.findViewById<View>(R.id.search_container)?.visibility == View.VISIBLE) {
            // Closing search consumes the press, so nested listeners are not asked until search is
            // hidden.
            mainBaseActivity.toggleSearch(false, true)
            return true

        } else {
            val nested = mainBaseActivity.getBackPressedListener()
            // This listener is itself the activity's listener, so only another one is asked.
            if (nested != null && nested !== this && nested.handleBackPressed(animated)) {

                return true
            }
        }
        return false


    }
}
