/*
 * Turns a mixed list of TypedContent items (templates, docs, ad cells, ad scroll rows, links and
 * categories) into RecyclerView cells for a group adapter. getItemViewType maps each item's class,
 * and for ads and links the adapter's cell layout, to a layout resource id that doubles as the
 * view type. onCreateViewHolder turns that id back into one of the nested holders, and
 * onBindViewHolder fills the holder. One Glide RequestManager owned by the adapter is handed to
 * holders on bind and used to clear their loads on recycle. Template and doc cells stack a result
 * image over an original image and switch between them with fades on touch and long press.
 */
package com.velvador.photostudio.adapters.groups

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.velvador.photostudio.utils.AppHelpers
import com.velvador.photostudio.activities.NewPhotoChooserActivity
import com.velvador.photostudio.adapters.Enabled
import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter
import com.velvador.photostudio.adapters.MultiChoiceController
import com.velvador.photostudio.adapters.OnItemClickListener
import com.velvador.photostudio.ads.AdCellFetcher
import com.velvador.photostudio.ads.`AdCellHolder$Layout`
import com.velvador.photostudio.controls.ComboClipAnimator
import com.velvador.photostudio.controls.ProportionalFrameLayout
import com.velvador.photostudio.controls.RectAnimDrawable
import com.velvador.photostudio.controls.statedview.StatedView
import com.velvador.photostudio.fragments.AbsContentListFragment
import com.velvador.photostudio.models.AdModel
import com.velvador.photostudio.models.AdScrollModel
import com.velvador.photostudio.models.AdSource
import com.velvador.photostudio.models.CategoryModel
import com.velvador.photostudio.models.CompositionModel
import com.velvador.photostudio.models.DocModel
import com.velvador.photostudio.models.LinkModel
import com.velvador.photostudio.models.TemplateIcons
import com.velvador.photostudio.models.TemplateModel
import com.velvador.photostudio.models.TypedContent
import com.velvador.photostudio.models.config.LocalizedString
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.glide.GetRequestTarget
import com.velvador.photostudio.utils.glide.GlideUtils
import com.velvador.photostudiopro.R
import com.velvador.stickers.gif.GifDrawable
import com.velvador.stickers.utils.UtilsCommon

import java.util.Objects
import kotlin.math.max

/**
 * The constructor's previewAspect only seeds minRatio; the previewAspect field starts at 0 and is
 * reset to 0 by setItems, so the two values are independent once built.
 */
class TypedContentAdapter(context: Context, imageSize: Int, adCellFetcher: AdCellFetcher?, adCount: Int,
                          previewAspect: Float, layout: `AdCellHolder$Layout`, hideTitles: Boolean,
                          imageLoadedCallback: OnImageLoadedCallback?,
                          itemClickListener: OnItemClickListener?) : GroupAdapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list for every position lookup; null is treated as empty by getItemCount and
     * getItem.
     */
    @JvmField
    var items: List<TypedContent>? = null
    /**
     * When set, it must be an AbsContentListFragment, because onBindViewHolder casts it to that
     * type and the cast throws otherwise.
     */
    @JvmField
    var bindedCallback: OnBindedCallback? = null
    /**
     * Passed to FxDocItemHolder.loadContent as its immediate flag on bind, so while it is true a
     * bound template or doc cell loads its original image into the overlay instead of its result
     * image.
     */
    @JvmField
    var selectionMode = false
    /**
     * Maps an adapter position to the ad index handed to ad holders; SparseIntArray returns 0 for
     * a position that was never put, so unmapped ad cells all get index 0.
     */
    @JvmField
    val itemIndexes = SparseIntArray()
    @JvmField
    val adSourceIndexes: MutableMap<AdSource, Int> = HashMap()
    /**
     * Passed to applyPreviewAspect for portrait link, portrait ad and category cells.
     */
    @JvmField
    var previewAspect = 0f
    /**
     * Each adapter takes the next value of the shared counter, so the first adapter gets 0 and the
     * second 1; ad holders add it to their ad index to build the fallback key.
     */
    @JvmField
    val instanceId: Int = instanceCount++
    @JvmField
    val glideManager: RequestManager
    @JvmField
    val context: Context
    @JvmField
    val inflater: LayoutInflater
    @JvmField
    val imageSize: Int
    /**
     * Default background for template titles; doc cells and two specific template ids override it
     * during bind.
     */
    @JvmField
    val nameBackgroundColor: Int
    @JvmField
    val adCellFetcher: AdCellFetcher?
    @JvmField
    val adCount: Int
    @JvmField
    val layout: `AdCellHolder$Layout`
    /**
     * Lower bound for the aspect ratio of template and doc image containers; the result aspect is
     * raised to this value when smaller.
     */
    @JvmField
    val minRatio: Float
    @JvmField
    val hideTitles: Boolean
    @JvmField
    val imageLoadedCallback: OnImageLoadedCallback?
    @JvmField
    val itemClickListener: OnItemClickListener?

    init {
        glideManager = Glide.with(context)
        this.context = context
        inflater = LayoutInflater.from(context)
        this.imageSize = imageSize
        nameBackgroundColor = ContextCompat.getColor(context, R.color.effect_name_bg)
        this.adCellFetcher = adCellFetcher
        this.adCount = adCount
        this.layout = layout
        minRatio = previewAspect
        this.hideTitles = hideTitles
        this.imageLoadedCallback = imageLoadedCallback
        this.itemClickListener = itemClickListener
    }

    /**
     * Only used as a marker: onBindViewHolder casts any implementation to AbsContentListFragment.
     */
    interface OnBindedCallback {}

    interface OnImageLoadedCallback {
        /**
         * isResult is true when the result image finished loading and false when the original
         * overlay did.
         */
        fun onImageLoaded(vh: RecyclerView.ViewHolder, id: Long, isResult: Boolean)
    }

    override fun getTitle(): String {
        return TAG
    }

    override fun getItemCount(): Int {
        // items is read twice here; a null list counts as zero rows.
        return if (items == null) 0 else items!!.size
    }

    override fun getItemId(position: Int): Long {
        val content = getItem(position)
        // An out-of-range position yields a null item, so the id falls back to the superclass's id
        // for that position.
        return content?.id ?: super.getItemId(position)
    }

    /**
     * The returned layout id is the view type; onCreateViewHolder must recognise every value
     * returned here, and any it does not recognise gets an FxDocItemHolder.
     */
    override fun getItemViewType(position: Int): Int {
        val content = getItem(position)
        // TemplateModel and DocModel are tested first, and AdScrollModel before AdModel, so an
        // item that matches more than one check takes the first branch.
        return if (content is TemplateModel
                || content is DocModel) {
            R.layout.item_fx_doc
        } else if (content is AdScrollModel) {
            R.layout.ad_scroll_item
        } else if (content is AdModel) {
            // Layouts are compared by identity with the holders' LAYOUT constants; any layout
            // other than portrait or combo gets the square ad cell.
            if (layout === AdPortraitItemHolder.LAYOUT) {
                R.layout.ad_port_item
            } else if (layout === AdComboItemHolder.LAYOUT) {
                R.layout.ad_combo_item
            } else {
                R.layout.ad_effects_item
            }
        } else if (content is LinkModel) {
            // Portrait and square are matched explicitly; every other layout, COMBO included,
            // falls through to the combo link cell.
            if (layout === LinkSquareItemHolder.layout) {
                R.layout.link_item_square
            } else if (layout === LinkPortraitItemHolder.layout) {
                R.layout.link_item_port
            } else {
                R.layout.link_item_combo
            }
        } else if (content is CategoryModel) {
            R.layout.templ_group_item
        } else R.layout.item_fx_doc
    }

    @Deprecated("")
    override fun isSelectable(position: Int): Boolean {
        return true
    }

    override fun detachGroup(adapter: GroupRecyclerViewAdapter) {
        // Drops the link to the owning group before checking the ad fetcher.
        group = null
        checkAdFetcher()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Every holder made by onCreateViewHolder extends ItemHolder, so this cast holds; each
        // branch below still checks the holder subtype and skips binding when it does not match
        // the item.
        val vh = holder as ItemHolder
        val content = getItem(position)
        if (content is TemplateModel
                || content is DocModel) {
            if (vh is FxDocItemHolder) {
                val holder0 = vh
                val clickListener = itemClickListener
                val requestManager = glideManager
                val imageSize = imageSize
                // Starts from the adapter default and may be replaced per item below; it is only
                // applied when a title is shown.
                var nameBgColor = nameBackgroundColor
                val hideTitle = hideTitles
                val selectionMode = selectionMode
                val minRatio = minRatio
                val listener = imageLoadedCallback
                holder0.requestManager = requestManager
                holder0.imageSize = imageSize
                holder0.loadedCallback = listener
                val ctx = holder0.progressBar.context
                // Marks a doc flagged as deleted; such cells are drawn at 10 percent opacity
                // below.
                var pased = false
                var title: String? = null
                var resultAspect = 1f
                var mainUrl: String? = null
                var originalUrl: String? = null
                var isNew = false
                var icons: TemplateIcons? = null
                // Docs never set a title, so their title view is always hidden, and a non-empty
                // preview URL becomes the original image that enables press-to-compare.
                if (content is DocModel) {
                    val doc = content.doc
                    resultAspect = doc.getResultAspect()
                    mainUrl = doc.resultUrl
                    val preview = doc.contentPreview
                    originalUrl = preview?.url
                    pased = doc.markDeleted
                    // The sound button is allowed only when the doc both has sound and has a
                    // non-empty preview video URL.
                    holder0.hasSound = doc.hasSound && !TextUtils.isEmpty(doc.resultPreviewVideoUrl)
                    isNew = false
                    nameBgColor = 0
                    icons = doc
                } else if (content is TemplateModel) {
                    val templ = content
                    // A template shows its result when it is a CompositionModel, or when the
                    // original-style setting is on and it has a non-empty result URL; otherwise it
                    // shows its plain preview with no original.
                    val resultContent = templ is CompositionModel || (Settings.withOriginalTemplateStyle(ctx)
                            && !TextUtils.isEmpty(templ.resultUrl))
                    // Only templates that show the plain preview get a fixed title colour for
                    // these two ids; every other id keeps the default.
                    if (!resultContent) {
                        val id = content.id
                        if (id == 1329L) {
                            nameBgColor = Color.rgb(10, 68, 118)
                        } else if (id == 1328L) {
                            nameBgColor = Color.BLACK
                        }
                    }
                    title = LocalizedString.getLocalized(ctx, templ.title)
                    // Plain previews are forced to a square ratio; result content uses its own
                    // aspect, passed through Utils.getValidScaleOrOne.
                    resultAspect = if (resultContent) Utils.getValidScaleOrOne(templ.resultAspect) else 1.0f
                    mainUrl = if (resultContent) templ.resultUrl else templ.preview
                    originalUrl = if (resultContent) templ.originalUrl else null
                    isNew = templ.isNew
                    holder0.hasSound = false
                    pased = false
                    icons = templ
                }
                val container = holder0.imageContainer
                // Without an original URL there is nothing to compare against, so the touch and
                // long-press handlers are removed; a recycled holder would otherwise keep the
                // previous item's handlers.
                container.setOnTouchListener(if (TextUtils.isEmpty(originalUrl)) null else holder0.touchListener)
                container.setOnLongClickListener(if (TextUtils.isEmpty(originalUrl)) null else holder0.longClickListener)
                if (!hideTitle && !TextUtils.isEmpty(title)) {
                    holder0.titleView.text = title
                    holder0.titleView.visibility = View.VISIBLE
                    val bg = holder0.titleView.background
                    // The background is replaced only when it is not already a ColorDrawable of
                    // the wanted colour, which avoids swapping the drawable on every rebind.
                    if (bg !is ColorDrawable || bg.color != nameBgColor) {
                        holder0.titleView.setBackgroundColor(nameBgColor)
                    }
                } else {
                    holder0.titleView.visibility = View.GONE
                }
                val imageView = holder0.collageImage
                // Clears any transition name left from the previous item; onResourceReady sets a
                // new one once the result image loads.
                if (Utils.isNotRestrictedContext(imageView.context)) {
                    ViewCompat.setTransitionName(imageView, null)
                }
                // contentId must be updated before the pressedId and lastBoundId comparisons
                // below, which test whether the holder now shows different content.
                holder0.contentId = content.id
                holder0.imageContainer.alpha = if (pased) .1f else 1.0f
                holder0.soundControl.visibility = View.GONE
                // Example: minRatio 0.75 with a result aspect of 0.5 gives a ratio of 0.75, while
                // an aspect of 1.33 stays 1.33.
                holder0.imageContainer.setRatio(max(minRatio, resultAspect))
                // A null or empty URL becomes Uri.EMPTY; loadImage compares originalUri to
                // Uri.EMPTY by identity, so the empty value must be that exact constant.
                holder0.resultUri = if (mainUrl != null && !TextUtils.isEmpty(mainUrl)) Uri.parse(mainUrl) else Uri.EMPTY
                holder0.originalUri = if (!TextUtils.isEmpty(originalUrl)) Uri.parse(originalUrl) else Uri.EMPTY
                // Restores full opacity of the result image unless this content is the one
                // recorded as pressed.
                if (holder0.pressedId != holder0.contentId) {
                    holder0.collageImage.alpha = 1.0f
                }
                // For a holder showing new content, any running clip animation is cancelled and
                // the overlay is hidden and cleared so the old item's original does not show over
                // the new result.
                if (holder0.lastBoundId != holder0.contentId) {
                    holder0.releaseClip()
                    holder0.collageImage.alpha = 1.0f
                    holder0.collageOverlay.alpha = 0.0f
                    // requestManager was assigned at the top of this branch, so it is non-null
                    // here.
                    holder0.requestManager!!.clear(holder0.collageOverlay)
                }
                // With selectionMode false this loads the result image with the loading
                // placeholder; with it true it loads the original into the overlay.
                holder0.loadContent(selectionMode)
                Utils.bindDetectionIcons(holder0.itemView, icons!!, true)
                // Clears any badge request from the previous item before deciding whether a new
                // badge is needed.
                holder0.requestManager!!.clear(holder0.iconView)
                if (isNew) {
                    Settings.loadBadge(ctx, holder0.iconView, if (isNew) Settings.BadgeKind.NEW else Settings.BadgeKind.PRO)
                }
                holder0.iconView.visibility = if (isNew) View.VISIBLE else View.GONE
                holder0.clickListener = clickListener
            }
        } else if (content is AdScrollModel) {
            if (vh is AdScrollItemHolder) {
                // The square flag is true only for the SQUARE layout and selects the narrower grid
                // edge margin inside the holder.
                vh.bind(content, itemClickListener, layout === `AdCellHolder$Layout`.SQUARE,
                        adCellFetcher, itemIndexes[position])
            }
        } else if (content is LinkModel) {
            if (vh is LinkSquareItemHolder) {
                vh.bind(content, itemClickListener, glideManager, imageSize)
            } else if (vh is LinkPortraitItemHolder) {
                vh.bind(content, itemClickListener, glideManager, imageSize)
                // Only portrait link cells take the adapter's preview aspect; square and combo
                // link cells keep their own ratio.
                applyPreviewAspect(vh.imageContainer, previewAspect)
            } else if (vh is LinkComboItemHolder) {
                vh.bind(content, itemClickListener, glideManager, imageSize)
            }
        } else if (content is AdModel) {
            if (vh is AdEffectsItemHolder) {
                // Every ad holder gets lastClickTime 0L from here, so the time test at the top of
                // AdItemHolder.bind never passes on an adapter bind.
                vh.bind(content, itemClickListener, adCellFetcher, instanceId, itemIndexes[position], adCount, 0L, position)
            } else if (vh is AdPortraitItemHolder) {
                vh.bind(content, itemClickListener, adCellFetcher, instanceId, itemIndexes[position], adCount, 0L, position)
                applyPreviewAspect(vh.imageContainer, previewAspect)
            } else if (vh is AdComboItemHolder) {
                vh.bind(content, itemClickListener, adCellFetcher, instanceId, itemIndexes[position], adCount, 0L, position)
            }
        } else if (content is CategoryModel) {
            if (vh is CategoryItemHolder) {
                vh.bind(content, itemClickListener, glideManager, layout, previewAspect, imageSize)
            }
        }
        val callback = bindedCallback
        // Only template items are reported, and only through a callback that is a fragment, keyed
        // by the template's legacyId.
        if (callback != null && content is TemplateModel) {
            val legacyId = content.legacyId
            val fragment = callback as AbsContentListFragment
            // Skips recording when UtilsCommon.isDead reports the fragment as dead.
            if (!UtilsCommon.isDead(fragment)) {
                fragment.viewsCollector.add(fragment.contentId, legacyId)
            }
        }
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Mirrors getItemViewType: each layout id maps to the holder that inflates that same
        // layout.
        return if (viewType == R.layout.item_fx_doc) {
            FxDocItemHolder(inflater, group)
        } else if (viewType == R.layout.ad_scroll_item) {
            AdScrollItemHolder(inflater, group)
        } else if (viewType == R.layout.templ_group_item) {
            CategoryItemHolder(inflater, group)
        } else if (viewType == R.layout.ad_effects_item) {
            AdEffectsItemHolder(inflater, group)
        } else if (viewType == R.layout.ad_port_item) {
            AdPortraitItemHolder(inflater, group)
        } else if (viewType == R.layout.ad_combo_item) {
            AdComboItemHolder(inflater, group)
        } else if (viewType == R.layout.link_item_square) {
            LinkSquareItemHolder(inflater, group)
        } else if (viewType == R.layout.link_item_port) {
            LinkPortraitItemHolder(inflater, group)
        } else if (viewType == R.layout.link_item_combo) {
            LinkComboItemHolder(inflater, group)
        } else {
            FxDocItemHolder(inflater, group)
        }
    }

    /**
     * Lets the holder cancel its Glide loads and drop its listeners using the adapter's shared
     * RequestManager.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        val vh = holder as ItemHolder
        super.onViewRecycled(vh)
        vh.recycle(glideManager)
    }

    override fun getItem(position: Int): TypedContent? {
        // Positions outside 0 until itemCount give null; inside that range items is non-null
        // because itemCount would otherwise be 0.
        return if (position < 0 || position >= itemCount) null else items!![position]
    }

    /**
     * Returns how many template, doc and category items come before the position, skipping ads and
     * links; out-of-range positions give -1.
     */
    fun getContentIndex(position: Int): Int {
        if (position < 0 || position >= itemCount) return -1
        var result = 0
        // Example: for [Template, Ad, Doc, Link, Template] and position 4, items 0 and 2 are
        // counted, giving 2; position 0 gives 0.
        for (i in 0 until position) {
            val item = getItem(i)
            if (item is DocModel
                    || item is TemplateModel
                    || item is CategoryModel) {
                ++result
            }
        }
        return result
    }

    fun checkAdFetcher() {
        if (adCellFetcher != null) {
            Objects.requireNonNull(adCellFetcher)
        }
    }

    /**
     * The previous count goes to refreshFrom, so the group can compare it with the new
     * size.
     */
    fun setItems(items: List<TypedContent>?) {
        // Must be read before items is replaced, since itemCount is derived from the list.
        val prevCount = itemCount
        this.items = items
        // Also drops any preview aspect applied to the old list, so portrait and category cells
        // use 0 until it is set again.
        previewAspect = 0f
        refreshFrom(prevCount)
    }

    /**
     * Shows a template or doc as a result image with an original image stacked above it in
     * collageOverlay; touch release shows the result again, a long press fades the original in.
     */
    @TargetApi(21)
    class FxDocItemHolder(inflater: LayoutInflater, group: ViewGroup?) : ItemHolder(inflater.inflate(R.layout.item_fx_doc, group, false)), Enabled {
        /**
         * Set by the adapter on bind and nulled on recycle; loadContent does nothing while it is
         * null.
         */
        @JvmField
        var requestManager: RequestManager? = null
        @JvmField
        var imageSize = 0
        @JvmField
        var loadedCallback: OnImageLoadedCallback? = null
        @JvmField
        val interpolator: Interpolator
        @JvmField
        val transitionDuration: Long
        @JvmField
        val imageContainer: ProportionalFrameLayout
        @JvmField
        val collageImage: ImageView
        @JvmField
        val collageOverlay: ImageView
        @JvmField
        val progressBar: ProgressBar
        @JvmField
        val iconView: ImageView
        @JvmField
        val soundControl: ImageView
        @JvmField
        val titleView: TextView
        @JvmField
        val beforeView: View
        @JvmField
        val afterView: View
        /**
         * Id of the item currently bound; compared with lastBoundId and pressedId to detect
         * content changes.
         */
        @JvmField
        var contentId: Long = 0
        @JvmField
        var clipListener: ComboClipAnimator.ClipAnimRequesListener? = null
        /**
         * Only releaseClip writes it in this class, setting it to -1.
         */
        @JvmField
        var lastBoundId: Long = 0
        /**
         * The long-press handler writes -1 here; bind and onResourceReady compare it with
         * contentId before restoring the result image.
         */
        @JvmField
        var pressedId: Long = 0
        /**
         * Placeholder for result loads; loadImage starts it after every request.
         */
        @JvmField
        var loadingAnimation: AnimationDrawable
        @JvmField
        var resultUri: Uri? = null
        @JvmField
        var originalUri: Uri? = null
        /**
         * Reported through the Enabled interface; false while an image is loading and set true
         * once the result image is ready.
         */
        @JvmField
        var enabled = false
        @JvmField
        var hasSound = false
        /**
         * On finger up, cancel or outside, the result image is reloaded, unless a clip animation
         * is running or UtilsCommon.isAddSeqNeeded holds for the view.
         */
        @JvmField
        val touchListener = View.OnTouchListener { view, event ->
            if (!UtilsCommon.isAddSeqNeeded(view) && !isAnimating()) {
                when (event.action) {
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_OUTSIDE -> loadContent(false)
                }
            }
            // Returning false leaves the event unconsumed, so normal click and long-click
            // detection still run.
            false
        }
        @JvmField
        val longClickListener = View.OnLongClickListener { view ->
            if (UtilsCommon.isAddSeqNeeded(view)) {
                false
            } else {
                // Marks the holder as pressed with -1 and stops any clip before loading the
                // original into the overlay.
                pressedId = -1
                releaseClip()
                loadContent(true)
                // Consuming the long press keeps it from also being delivered as a click.
                true
            }
        }

        override fun isEnabled(): Boolean {
            return enabled
        }

        /**
         * Cancels both image loads and drops the adapter-supplied state, so a late load or
         * callback cannot reach the next item bound to this holder.
         */
        override fun recycle(requestManager: RequestManager) {
            super.recycle(requestManager)
            releaseClip()
            requestManager.clear(collageImage)
            requestManager.clear(collageOverlay)
            this.requestManager = null
            imageSize = 0
            loadedCallback = null
        }

        fun playStopAnimation() {
            clipListener?.goToStop()
        }

        fun isAnimating(): Boolean {
            // True only when a clip listener exists and its current animator has started; no
            // listener counts as not animating.
            return clipListener?.currentClipAnimator?.isStarted == true
        }

        fun loadContent(immediate: Boolean) {
            // A recycled holder has no RequestManager, so late touch events become no-ops.
            if (requestManager == null) return
            // When loading the result for new content, an unfinished overlay request is cancelled
            // so it cannot fade in over the new item.
            if (!immediate && lastBoundId != contentId) {
                val pending = GetRequestTarget(collageOverlay).request
                if (pending != null && !pending.isComplete()) {
                    requestManager!!.clear(collageOverlay)
                }
            }
            enabled = false
            progressBar.visibility = View.VISIBLE
            loadImage(immediate, object : RequestListener<Any> {
                // Returning false lets Glide still apply the error drawable after the progress bar
                // is hidden.
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Any>, isFirstResource: Boolean): Boolean {
                    if (UtilsCommon.isAddSeqNeeded(progressBar)) return true
                    progressBar.visibility = View.GONE
                    return false
                }

                // Returning false lets Glide put the resource into the target itself; this
                // listener only adjusts fades, flags and callbacks.
                override fun onResourceReady(resource: Any, model: Any, target: Target<Any>?,
                                             dataSource: DataSource, isFirstResource: Boolean): Boolean {
                    if (UtilsCommon.isAddSeqNeeded(progressBar)) return false
                    if (!immediate && resource != null) {
                        Utils.applyGeneratedTransitionName(collageImage, contentId)
                    }
                    // An original load hides the result and reveals the overlay; a result load
                    // enables the cell and shows the sound button when allowed.
                    if (immediate) {
                        fadeTo(collageImage, 0f)
                        fadeTo(collageOverlay, 1f)
                    } else {
                        enabled = true
                        // For content that has just changed, the overlay is faded out and the
                        // result is faded in unless this content is marked as pressed.
                        if (lastBoundId != contentId) {
                            fadeTo(collageOverlay, 0f)
                            if (pressedId != contentId) {
                                fadeTo(collageImage, 1f)
                            }
                        }
                        if (hasSound) {
                            soundControl.visibility = View.VISIBLE
                        }
                    }
                    if (loadedCallback != null) {
                        loadedCallback!!.onImageLoaded(this@FxDocItemHolder, contentId, !immediate)
                    }
                    progressBar.visibility = View.GONE
                    return false
                }
            })
        }

        fun loadImage(immediate: Boolean, listener: RequestListener<Any>) {
            // Example: a long press with an original URL loads that original into the overlay with
            // FIT_CENTER; with originalUri equal to Uri.EMPTY it loads the result URI into the
            // overlay instead.
            val target = if (immediate) collageOverlay else collageImage
            val loadUri = if (immediate && originalUri !== Uri.EMPTY) originalUri else resultUri
            // The decoder is picked from the URI's file extension: GIF extensions go through
            // GifDrawable, everything else through the shared Glide loader.
            val agif = AppHelpers.isGifExtension(AppHelpers.getExtension(loadUri))
            // Only result loads show the animated placeholder; original loads keep whatever the
            // overlay already shows.
            val placeholder: AnimationDrawable? = if (immediate) null else loadingAnimation
            val requestListener = if (immediate) GlideUtils.ScaleTypeRequestListener.fitCenterFitXy else GlideUtils.ScaleTypeRequestListener.centerCropFitXy
            target.scaleType = if (immediate) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
            if (!agif) {
                // Both listeners are cast unchecked to the drawable type of the request; the
                // scale-type listener runs before the caller's listener because it is added first.
                com.velvador.stickers.utils.GlideUtils.load(requestManager!!, loadUri)
                        .placeholder(placeholder)
                        .error(R.drawable.no_photo_themed)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .dontTransform()
                        .override(imageSize)
                        .addListener(requestListener as RequestListener<Drawable>)
                        .addListener(listener as RequestListener<Drawable>)
                        .into(target)
            } else {
                // The GIF path does not apply override or dontTransform, so GIFs are not sized to
                // imageSize.
                requestManager!!.`as`(GifDrawable::class.java).load(loadUri)
                        .placeholder(placeholder)
                        .error(R.drawable.no_photo_themed)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .addListener(requestListener as RequestListener<GifDrawable>)
                        .addListener(listener as RequestListener<GifDrawable>)
                        .into(target)
            }
            loadingAnimation.start()
        }

        fun fadeTo(view: View, alpha: Float) {
            // Stops any legacy view Animation first; the property animation starts only when the
            // alpha actually changes, so already matching views are left alone.
            view.clearAnimation()
            if (view.alpha != alpha) {
                view.animate().alpha(alpha).setDuration(transitionDuration).setInterpolator(interpolator).start()
            }
        }

        fun releaseClip() {
            // The animation is cancelled and the overlay cleared only when both a clip listener
            // and a RequestManager are present; the resets below always run.
            if (clipListener != null && requestManager != null) {
                clipListener!!.cancelAnimation()
                requestManager!!.clear(collageOverlay)
            }
            clipListener = null
            // -1 makes the next bind or load treat the holder as showing new content.
            lastBoundId = -1
        }

        init {
            val v = itemView
            val resources = inflater.context.resources
            // Built from the parent group passed to the constructor.
            loadingAnimation = RectAnimDrawable(group)
            imageContainer = v.findViewById(R.id.image_container)
            collageImage = v.findViewById(R.id.image_collage)
            collageOverlay = v.findViewById(R.id.image_collage_overlay)
            progressBar = v.findViewById(android.R.id.progress)
            iconView = v.findViewById(android.R.id.icon)
            soundControl = v.findViewById(R.id.btn_sound_control)
            titleView = v.findViewById(android.R.id.title)
            beforeView = v.findViewById(R.id.before)
            afterView = v.findViewById(R.id.after)
            // Taps on the image go through ItemHolder.onClick to the adapter's item click
            // listener.
            imageContainer.setOnClickListener(this)
            soundControl.setOnClickListener { view ->
                if (UtilsCommon.isAddSeqNeeded(view)) return@setOnClickListener
                // Turns global sound on only if it is off, then reuses the image container's click
                // path so the item is opened the same way as a tap.
                if (!NewPhotoChooserActivity.soundOn) NewPhotoChooserActivity.toggleSound()
                imageContainer.performClick()
            }
            interpolator = LinearOutSlowInInterpolator()
            // Duration for every fadeTo animation in this holder.
            transitionDuration = resources.getInteger(R.integer.effect_long_press_transition_duration_millis).toLong()
        }
    }

    /**
     * Full-row ad cell; until a valid source is loaded it shows either the primary fallback view
     * or a progress view.
     */
    class AdScrollItemHolder(@JvmField val inflater: LayoutInflater, group: ViewGroup?) : ItemHolder(inflater.inflate(R.layout.ad_scroll_item, group, false)) {
        @JvmField
        val context: Context
        @JvmField
        val progressView: View
        @JvmField
        val primaryView: View
        @JvmField
        val contentGroup: ViewGroup
        /**
         * Built with two nulls and not read by the code in this class.
         */
        @JvmField
        val dummyPair = Settings.GoProDummyPair(null, null)

        fun bind(content: TypedContent, itemClickListener: OnItemClickListener?, square: Boolean, adCellFetcher: AdCellFetcher?, adIndex: Int) {
            val adSource = (content as AdScrollModel).adSource
            // An invalid source leaves only the primary view visible, which is also the only state
            // in which clicks are forwarded.
            if (!adSource.isValid()) {
                showPrimaryOnly()
                this.clickListener = itemClickListener
            } else {
                val resources = inflater.context.resources
                // Square layouts use the effect grid edge and others the group grid edge, applied
                // as equal left and right margins.
                val edge = resources.getDimensionPixelSize(if (square) R.dimen.effect_grid_edge else R.dimen.group_grid_edge)
                val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                layoutParams.rightMargin = edge
                layoutParams.leftMargin = layoutParams.rightMargin
                // The same LayoutParams instance is assigned to both views, so later edits to one
                // affect the other.
                progressView.layoutParams = layoutParams
                primaryView.layoutParams = layoutParams
                if (adCellFetcher != null) {
                    synchronized(adCellFetcher) {}
                    // With a fetcher, only the progress view stays visible, so clicks are ignored
                    // until the primary view is shown again.
                    primaryView.visibility = View.GONE
                    contentGroup.visibility = View.GONE
                    progressView.visibility = View.VISIBLE
                }
                this.clickListener = itemClickListener
            }
        }

        override fun onClick(v: View) {
            // Clicks are ignored while the progress view or ad content is shown.
            if (primaryView.visibility == View.VISIBLE) {
                super.onClick(v)
            }
        }

        fun showPrimaryOnly() {
            primaryView.visibility = View.VISIBLE
            contentGroup.visibility = View.GONE
            progressView.visibility = View.GONE
        }

        override fun recycle(requestManager: RequestManager) {
            super.recycle(requestManager)
        }

        init {
            val v = itemView
            context = inflater.context
            progressView = v.findViewById(android.R.id.progress)
            primaryView = v.findViewById(android.R.id.primary)
            contentGroup = v.findViewById(android.R.id.content)
            // The click listener sits on the button inside the primary view, not on the whole
            // cell.
            primaryView.findViewById<View>(android.R.id.button1).setOnClickListener(this)
        }
    }

    /**
     * Grid-sized ad cell that shows either a progress view or a fallback primary view; the
     * subclasses differ only in layout resource and layout constant.
     */
    abstract class AdItemHolder(@JvmField val inflater: LayoutInflater, group: ViewGroup?, layoutRes: Int, @JvmField val layout: `AdCellHolder$Layout`) : ItemHolder(inflater.inflate(layoutRes, group, false), null, null) {
        @JvmField
        val progressView: View
        @JvmField
        val primaryView: View
        @JvmField
        val contentGroup: ViewGroup
        /**
         * Ad index from the previous bind, compared with the new one to detect a rebind of the
         * same slot.
         */
        @JvmField
        var currentIndex = 0
        @JvmField
        val titleView: View

        open fun bind(content: TypedContent?, itemClickListener: OnItemClickListener?,
                      adCellFetcher: AdCellFetcher?, instanceId: Int, adIndex: Int, adCount: Int, lastClickTime: Long, position: Int) {
            val oldIndex = currentIndex
            currentIndex = adIndex
            val adSource = (content as AdModel).adSource
            // A rebind of the same ad slot within one second of lastClickTime, while the fallback
            // is showing, keeps the fallback and leaves the click listener unchanged.
            if (System.currentTimeMillis() - lastClickTime < 1000L && oldIndex == adIndex && primaryView.visibility == View.VISIBLE) {
                showFallback(instanceId, adIndex)
                return
            }
            // Invalid sources show the fallback and stay clickable through the primary view.
            if (!adSource.isValid()) {
                showFallback(instanceId, adIndex)
                clickListener = itemClickListener
                return
            }
            if (adCellFetcher != null) {
                synchronized(adCellFetcher) {}
                // With a fetcher present, only the progress view is shown, so onClick ignores
                // clicks.
                primaryView.visibility = View.GONE
                contentGroup.visibility = View.GONE
                progressView.visibility = View.VISIBLE
            }
            clickListener = itemClickListener
        }

        fun showFallback(instanceId: Int, adIndex: Int) {
            // The key is "category" for portrait cells and "effect" for all others, with index
            // instanceId + adIndex; for example adapter 1 and ad index 2 give 3.
            Settings.getGoProDummy(inflater.context, if (layout === `AdCellHolder$Layout`.PORTRAIT) "category" else "effect", instanceId + adIndex)
            primaryView.visibility = View.VISIBLE
            contentGroup.visibility = View.GONE
            progressView.visibility = View.GONE
        }

        override fun recycle(requestManager: RequestManager) {
            super.recycle(requestManager)
            // Drops whatever was stored as the content group's tag so the next bind starts without
            // it.
            contentGroup.tag = null
        }

        override fun onClick(v: View) {
            // Forwards clicks only while the fallback primary view is visible.
            if (primaryView.visibility == View.VISIBLE) {
                super.onClick(v)
            }
        }

        init {
            val v = itemView
            progressView = v.findViewById(android.R.id.progress)
            primaryView = v.findViewById(android.R.id.primary)
            primaryView.setOnClickListener(this)
            contentGroup = v.findViewById(android.R.id.content)
            titleView = primaryView.findViewById(android.R.id.title)
        }
    }

    /**
     * Square ad cell; its LAYOUT constant is what getItemViewType compares the adapter layout
     * against.
     */
    class AdEffectsItemHolder(inflater: LayoutInflater?, group: ViewGroup?) : AdItemHolder(inflater!!, group, R.layout.ad_effects_item, LAYOUT) {
        companion object {
            @JvmField
            val LAYOUT = `AdCellHolder$Layout`.SQUARE
        }
    }

    /**
     * Portrait ad cell; the adapter applies the preview aspect to its container after binding.
     */
    class AdPortraitItemHolder(inflater: LayoutInflater?, group: ViewGroup?) : AdItemHolder(inflater!!, group, R.layout.ad_port_item, LAYOUT) {
        @JvmField
        val imageContainer: ProportionalFrameLayout

        companion object {
            @JvmField
            val LAYOUT = `AdCellHolder$Layout`.PORTRAIT
        }

        init {
            imageContainer = itemView.findViewById(R.id.proportionalPortraitContainer)
        }
    }

    /**
     * Combo ad cell, chosen for every layout that is neither portrait nor square.
     */
    class AdComboItemHolder(inflater: LayoutInflater?, group: ViewGroup?) : AdItemHolder(inflater!!, group, R.layout.ad_combo_item, LAYOUT) {
        companion object {
            @JvmField
            val LAYOUT = `AdCellHolder$Layout`.COMBO
        }
    }

    /**
     * Link cell showing a localized title and a preview image; the subclasses differ in layout and
     * in how the image container is sized.
     */
    abstract class LinkItemHolder(inflater: LayoutInflater, group: ViewGroup?, layoutRes: Int) : ItemHolder(inflater.inflate(layoutRes, group, false)) {
        @JvmField
        val titleView: TextView
        @JvmField
        val imageView: ImageView

        open fun bind(content: TypedContent, itemClickListener: OnItemClickListener?, requestManager: RequestManager, imageSize: Int) {
            val ctx = titleView.context
            val linkModel = content as LinkModel
            val localized = LocalizedString.getLocalized(ctx, linkModel.title)
            titleView.text = localized
            // INVISIBLE rather than GONE keeps the title's space when the localized title is
            // empty, so cells stay aligned.
            titleView.visibility = if (TextUtils.isEmpty(localized)) View.INVISIBLE else View.VISIBLE
            val previewUri = Utils.parseUriOrNull(linkModel.preview)
            // The GIF check uses the file extension that MimeTypeMap extracts from the raw preview
            // string.
            val agif = AppHelpers.isGifExtension(MimeTypeMap.getFileExtensionFromUrl(linkModel.preview))
            // Cancels the previous item's preview before the new request starts.
            requestManager.clear(imageView)
            if (!agif) {
                com.velvador.stickers.utils.GlideUtils.load(requestManager, previewUri)
                        .apply(UtilsCommon.getPreviewTransformation(ctx))
                        .override(imageSize)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .into(imageView)
            } else {
                // GIF previews skip the preview transformation and the size override.
                requestManager.`as`(GifDrawable::class.java).load(previewUri).diskCacheStrategy(DiskCacheStrategy.DATA).into(imageView)
            }
            this.clickListener = itemClickListener
        }

        override fun recycle(requestManager: RequestManager) {
            super.recycle(requestManager)
            requestManager.clear(imageView)
        }

        init {
            val v = itemView
            titleView = v.findViewById(android.R.id.title)
            imageView = v.findViewById(android.R.id.primary)
        }
    }

    /**
     * Square link cell, matched by identity against the adapter layout.
     */
    class LinkSquareItemHolder(inflater: LayoutInflater?, group: ViewGroup?) : LinkItemHolder(inflater!!, group, R.layout.link_item_square) {
        companion object {
            @JvmField
            val layout = `AdCellHolder$Layout`.SQUARE
        }
    }

    /**
     * Portrait link cell; its container ratio comes from the adapter's preview aspect after bind.
     */
    class LinkPortraitItemHolder(inflater: LayoutInflater?, group: ViewGroup?) : LinkItemHolder(inflater!!, group, R.layout.link_item_port) {
        @JvmField
        val imageContainer: ProportionalFrameLayout

        companion object {
            @JvmField
            val layout = `AdCellHolder$Layout`.PORTRAIT
        }

        init {
            imageContainer = itemView.findViewById(R.id.proportionalPortraitContainer)
        }
    }

    class LinkComboItemHolder(inflater: LayoutInflater?, group: ViewGroup?) : LinkItemHolder(inflater!!, group, R.layout.link_item_combo) {
        @JvmField
        val imageContainer: ProportionalFrameLayout

        /**
         * Sizes the container from the link model's own aspect after the shared binding.
         */
        override fun bind(content: TypedContent, itemClickListener: OnItemClickListener?, requestManager: RequestManager, imageSize: Int) {
            super.bind(content, itemClickListener, requestManager, imageSize)
            val linkModel = content as LinkModel
            imageContainer.setRatio(linkModel.asp)
        }

        init {
            imageContainer = itemView.findViewById(R.id.image_container)
        }

        companion object {
            /**
             * Kept private and unused by getItemViewType; the combo cell is chosen as the fallback
             * for any layout that is neither square nor portrait.
             */
            private val layout = `AdCellHolder$Layout`.COMBO
        }
    }

    /**
     * Base for every holder in this adapter: routes clicks to the item click listener and lets
     * subclasses cancel their loads on recycle.
     */
    abstract class ItemHolder : MultiChoiceController.MultiChoiceViewHolder {
        @JvmField
        var clickListener: OnItemClickListener? = null

        /**
         * Passes the item view as both views, and as the stated view only when it is a StatedView.
         */
        constructor(itemView: View) : super(itemView, itemView, if (itemView is StatedView) itemView else null)
        /**
         * Used by AdItemHolder; it always passes null for the second view and the stated view,
         * whatever arguments are given.
         */
        constructor(v: View, reserved: View?, statedView: StatedView?) : super(v, null, null)

        open fun recycle(requestManager: RequestManager) {
            // Subclasses call this first, so a recycled holder stops forwarding clicks.
            clickListener = null
        }

        override fun onClick(v: View) {
            // Clicks are dropped while no listener is set, for example after recycle.
            if (clickListener != null) {
                clickListener!!.onItemClick(this, v)
            }
        }

        override fun onLongClick(v: View): Boolean {
            // Returning false leaves long clicks unconsumed by this holder.
            return false
        }
    }

    /**
     * Category cell with a localized title, a "+N" new-item counter and a preview image.
     */
    class CategoryItemHolder(inflater: LayoutInflater?, group: ViewGroup?) : ItemHolder(inflater!!.inflate(R.layout.templ_group_item, group, false)) {
        @JvmField
        val titleView: TextView
        @JvmField
        val countView: TextView
        @JvmField
        val imageView: ImageView
        @JvmField
        val iconView: ImageView
        @JvmField
        val imageContainer: ProportionalFrameLayout

        fun bind(content: TypedContent, itemClickListener: OnItemClickListener?, requestManager: RequestManager,
                 layout: `AdCellHolder$Layout`?, previewAspect: Float, imageSize: Int) {
            val ctx = titleView.context
            val model = content as CategoryModel
            titleView.text = LocalizedString.getLocalized(ctx, model.title)
            // Category containers always follow the adapter's preview aspect, not the category's
            // own data.
            applyPreviewAspect(imageContainer, previewAspect)
            // The icon is cleared and hidden on every bind; nothing in this class shows it.
            requestManager.clear(iconView)
            iconView.visibility = View.GONE
            val count = model.newCount
            // Example: newCount 3 shows "+3"; 0 or less hides the counter, although its text is
            // still set.
            countView.visibility = if (count > 0) View.VISIBLE else View.GONE
            countView.text = "+$count"
            val previewUri = Utils.parseUriOrNull(model.preview)
            val agif = AppHelpers.isGifExtension(MimeTypeMap.getFileExtensionFromUrl(model.preview))
            requestManager.clear(imageView)
            if (!agif) {
                // Non-GIF previews get error art, the preview transformation and the size
                // override; the GIF path below skips the transformation and the override.
                com.velvador.stickers.utils.GlideUtils.load(requestManager, previewUri)
                        .error(R.drawable.no_photo_themed)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .apply(UtilsCommon.getPreviewTransformation(ctx))
                        .dontTransform()
                        .override(imageSize)
                        .addListener(GlideUtils.ScaleTypeRequestListener.centerCropFitXy as RequestListener<Drawable>)
                        .into(imageView)
            } else {
                requestManager.`as`(GifDrawable::class.java).load(previewUri)
                        .error(R.drawable.no_photo_themed)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .addListener(GlideUtils.ScaleTypeRequestListener.centerCropFitXy as RequestListener<GifDrawable>)
                        .into(imageView)
            }
            // Every layout except portrait gets a 4-unit margin on all sides, and portrait cells
            // get none.
            if (layout != `AdCellHolder$Layout`.PORTRAIT) {
                setMargin(UtilsCommon.getPixelSize(4))
            } else {
                setMargin(0)
            }
            this.clickListener = itemClickListener
        }

        override fun recycle(requestManager: RequestManager) {
            super.recycle(requestManager)
            requestManager.clear(iconView)
            requestManager.clear(imageView)
            // Resets the margin so a recycled holder starts from zero.
            setMargin(0)
        }

        fun setMargin(margin: Int) {
            val v = itemView
            val layoutParams = v.layoutParams
            // Only MarginLayoutParams can hold margins; other params types leave the view
            // unchanged.
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                layoutParams.setMargins(margin, margin, margin, margin)
                // Assigning the params back makes the view apply the new margins.
                v.layoutParams = layoutParams
            }
        }

        init {
            val v = itemView
            titleView = v.findViewById(android.R.id.title)
            countView = v.findViewById(android.R.id.text1)
            imageView = v.findViewById(android.R.id.primary)
            iconView = v.findViewById(android.R.id.icon1)
            imageContainer = v.findViewById(R.id.proportionalPortraitContainer)
        }
    }

    companion object {
        @JvmField
        val TAG: String = UtilsCommon.getTag(TypedContentAdapter::class.java.simpleName)
        /**
         * Shared counter for instanceId; it only ever grows.
         */
        @JvmField
        var instanceCount = 0

        @JvmStatic
        fun applyPreviewAspect(imageContainer: ProportionalFrameLayout?, previewAspect: Float) {
            if (imageContainer != null) {
                imageContainer.setRatio(CategoryModel.getPreviewAspect(previewAspect))
            }
        }
    }
}
