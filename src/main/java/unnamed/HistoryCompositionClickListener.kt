/*
 * Sends the user from history to the compositions tab of MainActivity, ignoring clicks once the
 * history fragment is no longer valid.
 */
package unnamed

import android.content.Intent
import android.view.View
import com.velvador.photostudio.activities.MainActivity
import com.velvador.photostudio.fragments.HistoryFragment
import com.velvador.stickers.utils.UtilsCommon

class HistoryCompositionClickListener(private val historyFragment: HistoryFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (UtilsCommon.isFragmentInvalid(historyFragment)) {
            return
        }
        // Go to the compositions tab (1000 is the composition tab id)
        val intent = MainActivity.createTabIntent(
            historyFragment.requireActivity(), 1000,
            null
        )
        // CLEAR_TOP with SINGLE_TOP drops any activities above an existing MainActivity and
        // delivers the intent to that instance instead of creating another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        historyFragment.requireActivity().startActivity(intent)
    }

}
