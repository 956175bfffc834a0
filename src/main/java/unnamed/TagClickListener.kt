/*
 * Click handler for tag views in the web photo chooser's tag list: it runs a tag search in the
 * owning fragment with the tapped text. The adapter's tagClickListener is expected to be that
 * fragment's listener, and the fragment is reached through it. The handler sets the search source
 * to list, logs the search with the fragment's current mTab and passes the text to setSearchText.
 */
package unnamed

import android.view.View
import android.widget.TextView
import com.velvador.photostudio.adapters.groups.PhotoChooserWebTagAdapter
import com.velvador.photostudio.fragments.`PhotoChooserWebFragment$10`
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.stickers.utils.UtilsCommon

class TagClickListener(private val adapter: PhotoChooserWebTagAdapter) : View.OnClickListener {

    override fun onClick(v: View?) {
        val adapter = adapter
        val clickListener = adapter.tagClickListener
        if (clickListener != null) {
            // The clicked view must be a TextView, or this cast throws ClassCastException. A null
            // tagClickListener makes the click a no-op.
            val text = (v as TextView).text.toString()

            // The tag listener belongs to the web photo chooser fragment; its handling runs here directly
            val sparse = clickListener as `PhotoChooserWebFragment$10`
            val fragment = sparse.`this$0`
            if (!UtilsCommon.isFragmentInactive(fragment) && !fragment.isStateSaved()) {
                val context = fragment.requireContext()
                // The source is set before setSearchText runs, so any search that call triggers
                // sees list as its source.
                sparse.`this$0`.searchSource = "list"
                AnalyticsEvent.logPhotoChooserTagSearchDone(
                    context,
                    text,
                    "list",
                    sparse.`this$0`.mTab
                )
                sparse.`this$0`.setSearchText(text)
            }
        }
    }
}
