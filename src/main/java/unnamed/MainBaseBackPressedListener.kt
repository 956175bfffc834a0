package unnamed

import android.view.View
import com.velvador.photostudio.activities.BaseActivity
import com.velvador.photostudio.activities.MainBaseActivity

class MainBaseBackPressedListener(private val mainBaseActivity: MainBaseActivity) : BaseActivity.OnBackPressedListener {
    override fun handleBackPressed(animated: Boolean): Boolean {
        // An open search panel takes the press first; the listener is then not consulted.
        if (mainBaseActivity.searchContainer.visibility == View.VISIBLE) {
            mainBaseActivity.setSearchVisible(false, true)
            return true

        } else {
            if (mainBaseActivity.backPressedListener != null && mainBaseActivity.backPressedListener!!.handleBackPressed(animated)) {

                return true
            }
        }
        // Neither case consumed the press.
        return false


    }
}
