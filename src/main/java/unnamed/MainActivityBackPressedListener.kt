/*
 * Decides what a back press does in MainActivity: a nested listener gets the first chance, and
 * then an exit-confirmation toast may be shown. Returning true consumes the press; false leaves it
 * to the caller.
 */
package unnamed

import android.view.View
import com.velvador.analytics.vmanalytics.EventParams
import com.velvador.photostudio.activities.BaseActivity
import com.velvador.photostudio.activities.MainActivity
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.UtilsCommon
import com.velvador.stickers.utils.toast.ToastType
import com.velvador.stickers.utils.toast.ToastUtils

class MainActivityBackPressedListener(private val mainActivity: MainActivity) :
    BaseActivity.OnBackPressedListener {
    override fun handleBackPressed(animated: Boolean): Boolean {
        val listener = mainActivity.nestedBackListener
        if (listener != null && listener.handleBackPressed(animated)) {
            return true
        }
        // If a toast is already stored on the activity, this branch is skipped. A second press
        // while it is set therefore returns false and lets the back press proceed.
        if (Settings.confirmExit(mainActivity) && mainActivity.toast == null && !UtilsCommon.isActivityInvalid(mainActivity)) {
            val toast = ToastUtils.makeToast(
                mainActivity, mainActivity.getString(R.string.confirm_exit_toast),
                ToastType.MESSAGE
            )
            mainActivity.toast = toast
            toast.show()
            val exitToast : View? = toast.getView()
            // If the toast has no view, cancelToastRunnable is not posted here; otherwise it runs
            // 1500 ms later.
            exitToast?.postDelayed(mainActivity.cancelToastRunnable, 1500)
            AnalyticsWrapper.getAnalyticManager(mainActivity).sendEvent("back_button_dialog_shown",
                EventParams.builder().params, false)
            return true
        }
        return false
    }
}
