package unnamed

import android.view.View
import com.velvador.photostudio.fragments.FxSearchFragment
import com.velvador.stickers.utils.UtilsCommon

class FxSearchClickListener(val searchFragment: FxSearchFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        // Clicks after the fragment is dead do nothing, so onFilterSelected runs only while it is
        // alive.
        if (!UtilsCommon.isFragmentDead(searchFragment)) {
            searchFragment.onFilterSelected(null)
        }
    }
}
