/*
 * Shows search tags as chips inside one list row. setData stores the full source list, and filter
 * narrows it by a typed query. Both filter paths end in updateTags, which swaps the displayed
 * list, refreshes from the previous item count, runs onHeaderChanged when the row appears or
 * disappears, and reports the tag count to a FilterListener. The adapter has at most one item.
 * Binding reuses existing chip views, inflates more as needed and hides the extras. When the
 * callback is a PhotoChooserWebFragment, binding also records each shown tag with that fragment's
 * collector.
 */
package com.velvador.photostudio.adapters.groups

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.TextView
import androidx.core.view.iterator
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.velvador.photostudio.client.ImageSearchAPI
import com.velvador.photostudio.fragments.PhotoChooserWebFragment
import com.velvador.photostudio.models.EditablePair
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudiopro.R
import com.velvador.stickers.adapters.RecycledView
import com.velvador.stickers.utils.UtilsCommon
import java.util.Locale
import kotlin.math.max

class PhotoChooserWebTagAdapter constructor(
    fragment: Fragment,
    private val callback: OnBindedCallback?,
    val tagClickListener: OnTagClickListener?
) : GroupAdapter<RecyclerView.ViewHolder>() {

    private val inflater = fragment.layoutInflater
    /**
     * The tag passed on is the chip's displayed text, so what the user sees is exactly what the
     * listener receives.
     */
    private val chipClickListener: View.OnClickListener = View.OnClickListener { view ->
        val tag = (view as? TextView)?.text?.toString() ?: return@OnClickListener
        tagClickListener?.onTagClick(tag)
    }
    /**
     * The list currently shown; null hides the row entirely.
     */
    private var tags: List<ImageSearchAPI.Tag>? = null
    /**
     * first holds each source tag split into lowercase words, built lazily by filter; second holds
     * the source tags. setData resets first to null so the cache always matches second.
     */
    private var filterState = EditablePair<List<List<String>>?, List<ImageSearchAPI.Tag>?>(null, null)
    /** Run after the tag row appears or disappears, so the owner can lay out its headers again. */
    @JvmField
    var onHeaderChanged: Runnable? = null
    /**
     * Read only by getItemCount; changing it does not notify the adapter by itself.
     */
    @JvmField
    var showTags: Boolean = true

    override fun getTitle(): String {
        return TAG
    }

    override fun getItem(position: Int): ImageSearchAPI.Tag? {
        return if (Utils.isValidListIndex(tags, position)) tags!![position] else null
    }

    override fun getItemCount(): Int {
        // One row holds all chips, so the count is 0 or 1, never the number of tags.
        return if (tags != null && showTags) 1 else 0
    }

    override fun getItemId(position: Int): Long {
        // Only position 0 exists, so a position id stays stable.
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return R.layout.web_image_tag_item
    }

    override fun isSelectable(position: Int): Boolean {
        return true
    }

    fun updateTags(tags: List<ImageSearchAPI.Tag>?, completeListener: Filter.FilterListener?) {
        // Identity check: passing the same list instance skips the refresh, but the listener below
        // is still called.
        if (this.tags !== tags) {
            // Captured before tags changes because itemCount is computed from tags.
            val count = itemCount
            this.tags = tags
            refreshFrom(count)
            // E.g. going from null to a list changes the count from 0 to 1 and fires the callback;
            // replacing one list with another stays at 1 and does not.
            if (count != itemCount) {
                onHeaderChanged?.run()
            }
        }
        // Reports the size of the list that was passed in, or 0 for null, even when showTags hides
        // the row.
        completeListener?.onFilterComplete(tags?.size ?: 0)
    }

    /** Sets the source list that filter() searches; the lowercased words are built again on use. */
    fun setData(tags: List<ImageSearchAPI.Tag>?) {
        filterState = EditablePair(null, tags)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as TagHolder
        val tags = this.tags
        val newTagCount = tags?.size ?: 0
        val chipGroup = viewHolder.chipGroup
        val oldTagCount = chipGroup.childCount
        // Walks the larger of the two counts: e.g. with 3 existing chips and 5 tags, 2 chips are
        // inflated; with 5 chips and 3 tags, the last 2 are hidden rather than removed, so they
        // can be reused on a later bind.
        val max = max(oldTagCount, newTagCount)

        var i = 0
        while (i < max) {
            val last: Boolean = i == max - 1
            var chip: TextView?
            val child = chipGroup.getChildAt(i)
            if (child is TextView) {
                chip = child
            } else {
                // getChildAt returns null past the last child, so missing chips are inflated and
                // appended here.
                chip = inflater.inflate(R.layout.web_image_tag_chip, chipGroup, false) as TextView
                chipGroup.addView(chip)
            }
            // Reapplied on every bind because onViewRecycled clears the listeners of all chips.
            chip.setOnClickListener(chipClickListener)
            if (i < newTagCount) {
                chip.visibility = View.VISIBLE
                val tag = this.tags!![i].tag
                chip.text = tag
                (callback as PhotoChooserWebFragment?)?.let { frag ->
                    if (UtilsCommon.isDead(frag) || frag.tagsLoading) return@let
                    // Each displayed tag is recorded under the fragment's current tab on every
                    // bind.
                    frag.tagsViewsCollector.add(frag.mTab, tag)
                }
            } else {
                chip.visibility = View.GONE
            }
            if (last) {
                break
            }
            i++
        }
    }


    interface OnTagClickListener {
        fun onTagClick(tag: String)
    }

    interface OnBindedCallback {

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return TagHolder(inflater, parent)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        val viewHolder = holder as TagHolder
        super.onViewRecycled(viewHolder)
        val chipGroup = viewHolder.chipGroup
        // Only the listeners are cleared; the chips stay in the group for the next bind to reuse.
        for (chip in chipGroup) {
            chip.setOnClickListener(null)
        }
    }

    fun filter(text: CharSequence?, completeListener: Filter.FilterListener?) {
        // Cached lowercase word lists, or null if setData has replaced the source since the last
        // filter.
        var lowercased: List<List<String>>? = filterState.component1()
        val tags = filterState.component2()
        // A null or blank query, or an empty source, shows the whole source list unfiltered.
        if (text == null || text.isBlank() || UtilsCommon.isEmpty(tags)) {
            updateTags(tags, completeListener)
        } else {
            val tagCount = tags?.size ?: 0

            val filteredTags = if (tagCount <= 0) {
                emptyList<ImageSearchAPI.Tag>()
            } else {
                if (lowercased == null) {
                    // Each tag becomes its list of lowercase words, e.g. "Red Sunset" becomes
                    // ["red", "sunset"]; this is cached in filterState for later queries.
                    lowercased = tags!!.map { tag -> tag.tag.lowercase(Locale.US).split(' ') }
                    filterState.first = lowercased
                }

                // Each pass of replace turns two spaces into one, so four spaces become two. Words
                // are split on single spaces, so a query that still contains a space is matched
                // against the whole tag instead.
                val lowercasedQuery: String = text.toString().lowercase(Locale.US).trim().replace("  ", " ")

                // tags with a word starting with the query come first, then tags containing it elsewhere
                val startsQuery = ArrayList<ImageSearchAPI.Tag>(tagCount)
                // Each tag lands in at most one of the two lists, so no tag appears twice in the
                // result.
                val subQuery = ArrayList<ImageSearchAPI.Tag>(tagCount)
                var i = 0
                if (tagCount > 0) {
                    while (true) {
                        val count = i + 1
                        // A query with a space is matched against the whole tag: "new y" in "happy
                        // new year" is found at index 6. A query without a space is matched word
                        // by word: "sun" starts "sunset" in "red sunset".
                        val words = (if (lowercasedQuery.contains(' ')) listOf(lowercased!![i].joinToString(" ")) else lowercased!![i]).iterator()
                        var subTag: ImageSearchAPI.Tag? = null
                        inner@ while (true) {
                            if (!words.hasNext()) break@inner
                            // A match at index 0 puts the tag in startsQuery and stops checking
                            // its words. A match further inside a word only remembers the tag and
                            // keeps looking for a prefix match: for query "set" and tag "sunset
                            // set", "sunset" gives 3 and then "set" gives 0, so the tag ends up in
                            // startsQuery.
                            val ind = words.next().indexOf(lowercasedQuery, ignoreCase = false)
                            if (ind < 0) continue@inner
                            val tag = tags!![i]
                            if (ind == 0) {
                                startsQuery.add(tag)
                                subTag = null
                                break@inner
                            }
                            subTag = tag
                        }
                        if (subTag != null) {
                            subQuery.add(subTag)
                        }

                        // count is the index of the next tag, so the loop stops once the last tag
                        // has been checked.
                        if (count >= tagCount) {
                            break
                        } else {
                            i = count
                        }
                    }
                }
                // With no prefix matches the result is subQuery itself, which may be empty;
                // otherwise the prefix matches come first, followed by the inner matches.
                if (startsQuery.isEmpty()) {
                    subQuery
                } else {
                    if (!subQuery.isEmpty()) startsQuery.addAll(subQuery)
                    startsQuery
                }
            }
            // Always a new list instance, so the identity check in updateTags always lets this
            // result through to a refresh.
            updateTags(filteredTags, completeListener)
        }
    }

    companion object {
        private val TAG = KtUtils.getTag2(PhotoChooserWebTagAdapter::class)
    }

    internal class TagHolder(
        inflater: LayoutInflater, parent: ViewGroup)
        : RecyclerView.ViewHolder(
            inflater.inflate(R.layout.web_image_tag_item, parent, false)), RecycledView {

            /**
             * The inflated row itself is the chip container, so chips are added directly to
             * itemView.
             */
            private val tagGroup = itemView as ViewGroup
        val chipGroup: ViewGroup
            get() = tagGroup

        /**
         * Chip listeners are cleared by the adapter's onViewRecycled, which leaves nothing for the
         * holder to release.
         */
        override fun recycle() {
            //nothing
        }
    }

}
