/*
 * Binds a mixed search-result list into rows that all use one layout. Each entry in items is
 * either a SearchResultModel or a SearchFilterModel. A SearchResultModel row gets a localized
 * title, with the part matching searchQuery in bold, a group subtitle, an optional NEW badge and a
 * thumbnail that Glide loads as a bitmap or an animated GIF. A SearchFilterModel row gets
 * localized text, a pluralized count and a fixed icon. Callers assign items and searchQuery and
 * then notify the adapter themselves. The one OnItemClickListener is attached to a holder on every
 * bind and detached on recycle, and the holder forwards its row clicks to it.
 */
package com.velvador.photostudio.adapters

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestListener
import com.velvador.photostudio.utils.AppHelpers
import com.velvador.photostudio.adapters.groups.GroupAdapter
import com.velvador.photostudio.models.SearchFilterModel
import com.velvador.photostudio.models.SearchResultModel
import com.velvador.photostudio.models.TypedContent
import com.velvador.photostudio.models.config.LocalizedString
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.glide.GlideUtils
import com.velvador.photostudiopro.R
import com.velvador.stickers.adapters.RecycledView
import com.velvador.stickers.gif.GifDrawable
import com.velvador.stickers.utils.UtilsCommon
import java.util.Locale

class FxSearchListAdapter(private val context: Context,
                          private val itemClickListener: OnItemClickListener)
    : GroupAdapter<RecyclerView.ViewHolder>() {

    private val glideManager = Glide.with(context)
    private val inflater = LayoutInflater.from(context)
    /**
     * Plain property with no custom setter, so assigning a new list does not notify the adapter;
     * callers must call a notify method afterwards.
     */
    var items: List<TypedContent> = emptyList()
    /**
     * Searched for as-is inside the title lowercased with Locale.US, so only a query already in
     * lowercase can match letters that have case; null or empty disables bolding.
     */
    var searchQuery: String? = null

    init {
        // Stable ids come from getItemId, which returns TypedContent.id, so each item in items
        // needs a distinct id for animations and view reuse to line up.
        setHasStableIds(true)
    }

    override fun getTitle(): String {
        return TAG
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        val item = getItem(position)
        // Positions outside items get id 0.
        return item?.id ?: 0L
    }

    override fun getItemViewType(position: Int): Int {
        // Every row shares this single view type, which is why onCreateViewHolder ignores
        // viewType.
        return R.layout.item_search_fx
    }

    override fun isSelectable(position: Int): Boolean {
        return true
    }

    override fun getItem(position: Int): TypedContent? {
        // Returns null instead of throwing for a bad position; onBindViewHolder then binds nothing
        // except the click listener.
        return if (Utils.isValidListIndex(items, position)) items[position] else null
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as ViewHolder
        val item = getItem(position)

        if (item is SearchResultModel) {
            val templateModel = item.templateModel
            val groupTitleJson = item.groupTitleJson
            Utils.applyGeneratedTransitionName(viewHolder.thumbnailView, item.id)
            val localized = LocalizedString.getLocalized(context, templateModel.title)
            val query = searchQuery
            if (localized != null && !TextUtils.isEmpty(query)) {
                // highlight the part of the title that matches the search query
                val start = localized.lowercase(Locale.US).indexOf(query!!)
                if (start != -1) {
                    val title = SpannableStringBuilder(localized)
                    title.setSpan(StyleSpan(Typeface.BOLD), start, start + query.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    viewHolder.titleView.text = title
                } else {
                    viewHolder.titleView.text = localized
                }
            } else {
                viewHolder.titleView.text = localized
            }
            viewHolder.subtitleView.text = LocalizedString.getLocalized(context, groupTitleJson)
            val isPro = templateModel.isPro
            val isNew = templateModel.isNew
            if (isPro) {
                Utils.TAG
            }

            // Cancels any badge request left over from the item this recycled row showed before,
            // so an old load cannot set the badge later.
            glideManager.clear(viewHolder.badgeView)

            if (isNew) {
                // A badge is loaded only for new templates; for all other templates the view is
                // hidden on the next line.
                Settings.loadBadge(context,
                    viewHolder.badgeView, if (isNew) Settings.BadgeKind.NEW else Settings.BadgeKind.PRO)
            }
            viewHolder.badgeView.visibility = if (isNew) View.VISIBLE else View.GONE

            // Reset on every bind because filter rows switch this shared view to CENTER_INSIDE.
            viewHolder.thumbnailView.scaleType = ImageView.ScaleType.CENTER_CROP
            val thumbnailUrl = templateModel.getThumbnailUrl(context)
            if (thumbnailUrl == null) {
                // Both cancels any pending load and removes the old image, so a row without a URL
                // shows nothing rather than a previous thumbnail.
                glideManager.clear(viewHolder.thumbnailView)
                viewHolder.thumbnailView.setImageDrawable(null)
            } else {
                val thumbnailUri = Utils.parseUriOrNull(thumbnailUrl)
                // Chooses the decoder from the URL's file extension: e.g. ".../thumb.gif" goes to
                // the GifDrawable branch and plays animated, while any other extension is decoded
                // as a static Bitmap.
                if (!AppHelpers.isGifExtension(MimeTypeMap.getFileExtensionFromUrl(thumbnailUrl))) {
                    // DATA caches only the downloaded source on disk, and dontTransform skips
                    // Glide's own transformations, so the listener and the view's scale type
                    // decide how the image fits.
                    glideManager.asBitmap()
                        .load(thumbnailUri)
                        .apply(UtilsCommon.getThumbnailOption(context))
                        .dontTransform()
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .error(R.drawable.no_photo_themed)
                        .addListener(GlideUtils.ScaleTypeRequestListener.centerCropFitXy as RequestListener<Bitmap>)
                        .into(viewHolder.thumbnailView)
                } else {
                    glideManager.`as`(GifDrawable::class.java)
                        .load(thumbnailUri)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .error(R.drawable.no_photo_themed)
                        .addListener(GlideUtils.ScaleTypeRequestListener.centerCropFitXy as RequestListener<GifDrawable>)
                        .into(viewHolder.thumbnailView)
                }
            }
        } else if (item is SearchFilterModel) {
            // Filter rows reuse the same layout, with a fixed icon in place of a downloaded
            // thumbnail.
            Utils.applyGeneratedTransitionName(viewHolder.thumbnailView, item.id)
            viewHolder.titleView.text = LocalizedString.getLocalized(context, item.text)
            // getQuantityString picks the plural form from count and also formats count into the
            // text, e.g. "1 effect" versus "5 effects", depending on the resources.
            viewHolder.subtitleView.text = context.resources.getQuantityString(
                R.plurals.effects, item.count, item.count)

            // Cancels any thumbnail load from a previous template item before the icon is set, so
            // a late Glide result cannot replace the icon.
            glideManager.clear(viewHolder.thumbnailView)
            viewHolder.thumbnailView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            viewHolder.thumbnailView.setImageResource(item.filterInfo.iconRes)
            viewHolder.badgeView.visibility = View.GONE
        }

        // Set on every bind and cleared in onViewRecycled, so clicks reach the listener only while
        // the row is bound.
        viewHolder.clickListener = itemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(inflater, parent)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        val viewHolder = holder as ViewHolder
        super.onViewRecycled(viewHolder)
        // Only the thumbnail request is cancelled here; the badge request is cleared at the start
        // of the next bind.
        glideManager.clear(viewHolder.thumbnailView)
        viewHolder.clickListener = null
    }

    /**
     * Looks up its four views once when it is created and registers itself as the row's click
     * listener. Clicks are forwarded to clickListener, which is null while the holder is recycled.
     */
    private class ViewHolder(inflater: LayoutInflater, parent: ViewGroup)
        : RecyclerView.ViewHolder(
            inflater.inflate(R.layout.item_search_fx, parent, false)), RecycledView, View.OnClickListener {
        val titleView: TextView
        val subtitleView: TextView
        val badgeView: ImageView
        val thumbnailView: ImageView
        var clickListener: OnItemClickListener? = null

        init {
            titleView = itemView.findViewById(R.id.text)
            subtitleView = itemView.findViewById(R.id.text2)
            badgeView = itemView.findViewById(R.id.badge)
            thumbnailView = itemView.findViewById(R.id.image)
            itemView.setOnClickListener(this)
        }

        override fun recycle() {
            // Clears the listener in the same way as the adapter's onViewRecycled, for callers
            // that recycle through the RecycledView interface.
            this.clickListener = null
        }

        override fun onClick(view: View) {
            // Does nothing when no listener is attached, e.g. after recycling.
            clickListener?.onItemClick(this, view)
        }
    }

    companion object {
        /**
         * Returned from getTitle as this adapter's identifier.
         */
        private val TAG = KtUtils.getTag2(FxSearchListAdapter::class)
    }

}
