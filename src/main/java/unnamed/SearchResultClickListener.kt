/*
 * Handles taps in the effects search list, which holds both SearchResultModel and
 * SearchFilterModel items. A template tap logs the selection with a query built from the active
 * filter and the last trimmed text. When the network is available, it then starts the camera
 * intent from NewPhotoChooserActivity with a scene transition and calls markLaunched. A filter tap
 * sends its own analytics event and hands the filter back to the fragment. Taps are dropped while
 * the fragment is inactive or has saved its state.
 */
package unnamed

import android.content.Context
import android.text.TextUtils
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velvador.analytics.vmanalytics.EventParams
import com.velvador.photostudio.activities.NewPhotoChooserActivity
import com.velvador.photostudio.activities.ToolbarActivity
import com.velvador.photostudio.adapters.FxSearchListAdapter
import com.velvador.photostudio.adapters.OnItemClickListener
import com.velvador.photostudio.fragments.FxSearchFragment
import com.velvador.photostudio.models.SearchFilterModel
import com.velvador.photostudio.models.SearchResultModel
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.UtilsCommon
import com.velvador.stickers.utils.toast.ToastType

class SearchResultClickListener(
    private val fragment: FxSearchFragment,
    private val context: Context
) : OnItemClickListener {

    override fun onItemClick(vh: RecyclerView.ViewHolder, view: View?) {
        val fragment = fragment
        // Checking isStateSaved keeps a tap from starting an activity or changing the filter after
        // the fragment has saved its instance state.
        if (!UtilsCommon.isFragmentInactive(fragment) && !fragment.isStateSaved()) {
            val adapterPosition = vh.getAdapterPosition()
            // -1 is RecyclerView.NO_POSITION, which the holder reports when it is no longer bound
            // to an adapter position, for example during removal.
            if (adapterPosition != -1) {
                // searchAdapter is force-unwrapped, so a tap before it is set throws. A null item,
                // or an item of neither model type, is ignored.
                val item = fragment.searchAdapter!!.getItem(adapterPosition)
                if (item != null) {
                    if (item is SearchResultModel) {
                        val searchResultModel = item as SearchResultModel
                        val template = searchResultModel.templateModel
                        val filterModel = fragment.filterModel
                        // Example: filter Faces with text smile gives Faces|smile. Filter Faces
                        // with null or empty text gives Faces. No filter gives the text itself,
                        // which may be null.
                        val query = if (filterModel != null && !TextUtils.isEmpty(fragment.mLastTrimmedText)) {
                            val builder = StringBuilder()
                            builder.append(filterModel.filterInfo.name)
                                .append('|')
                                .append(fragment.mLastTrimmedText)
                            builder.toString()
                        } else if (filterModel != null) {
                            filterModel.filterInfo.name
                        } else {
                            fragment.mLastTrimmedText
                        }
                        // Null only arises when there is no filter and mLastTrimmedText is null;
                        // the logger then gets an empty string.
                        val safeQuery = if (query != null) query else ""
                        AnalyticsEvent.logTemplateSelected(
                            context,
                            template.legacyId,
                            AnalyticsEvent.TemplateSelectedFrom.Search,
                            safeQuery,
                            template.isVariants()
                        )
                        // The selection is logged before this check, so an offline tap is still
                        // recorded but only shows the no-connection toast.
                        if (!UtilsCommon.isNetworkAvailable(context)) {
                            Utils.showToast(context, R.string.no_connection, ToastType.MESSAGE)
                        } else {
                            // Settings.isCameraPhotoChooser decides, per template, the flag passed
                            // as the third argument.
                            val result = NewPhotoChooserActivity.createCameraIntent(
                                context,
                                template,
                                Settings.isCameraPhotoChooser(context, template)
                            )

                            ToolbarActivity.withThemeExtra(fragment.activity, result)
                            // The tapped item's view drives the shared-element transition.
                            val bundle = Utils.makeSceneTransitionOptions(
                                fragment.requireActivity(),
                                vh.itemView
                            )
                            val requireActivity = fragment.requireActivity()
                            ContextCompat.startActivity(requireActivity, result, bundle)
                            // Reached only after startActivity returns, so it is skipped when
                            // offline or when starting the activity throws.
                            fragment.markLaunched()
                        }
                    } else if (item is SearchFilterModel) {
                        val filterModel = item as SearchFilterModel
                        val filterName = filterModel.filterInfo.name
                        val analytics = AnalyticsWrapper.getAnalyticManager(context)
                        val eventParams = EventParams.builder()
                            .putString("filterName", filterName)
                            .params
                        // The event carries only the filter name and is sent before
                        // onFilterSelected runs.
                        analytics.sendEvent("categories_search_filter_selected", eventParams, false)
                        fragment.onFilterSelected(filterModel)
                    }
                }
            }
        }
    }
}
