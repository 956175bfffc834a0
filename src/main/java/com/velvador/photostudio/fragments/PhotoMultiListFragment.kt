/*
 * Holds a horizontal list of photo slots for one template, where photos can be reordered by drag,
 * checked several at once, and sent onward through the parent PhotoChooserPagerFragment.
 * onViewCreated builds the adapter from saved state or from the arguments, then wires the
 * multi-choice, drag and fab callbacks; each of these returns early once the fragment is dead. The
 * pager owns the action mode and fab, and this fragment feeds it through onChildFragmentSelected,
 * updateFab and the action mode title. The fab click hands the picked models on, logs them and may
 * queue uploads; onRecentItemsLoaded fills remote uris and checks the rest in the background.
 */
package com.velvador.photostudio.fragments

import Jama.util.Maths

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.PopupWindow

import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.velvador.photostudio.activities.BaseActivity
import com.velvador.photostudio.activities.NewPhotoChooserActivity
import com.velvador.photostudio.activities.ToolbarActivity
import com.velvador.photostudio.adapters.DragNDropListener
import com.velvador.photostudio.adapters.MultiChoiceController
import com.velvador.photostudio.adapters.PhotoChooserMultiSelectAdapter
import com.velvador.photostudio.controls.recycler.ListSpacingItemDecoration
import com.velvador.photostudio.controls.recycler.SmoothScrollerManager
import com.velvador.photostudio.livedata.checkPhotoMultiList
import com.velvador.photostudio.loaders.RecentSummaryLoader
import com.velvador.photostudio.models.AnalyticsInfo
import com.velvador.photostudio.models.CompositionModel
import com.velvador.photostudio.models.CropNRotateModel
import com.velvador.photostudio.models.ImageUriPair
import com.velvador.photostudio.models.SizedImageUri
import com.velvador.photostudio.models.TemplateModel
import com.velvador.photostudio.services.CacheAndUpload
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.UtilsCommon
import com.velvador.stickers.utils.toast.ToastType

import icepick.State

import java.util.LinkedList

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Job

import unnamed.CheckPhotoCallback
import unnamed.MultiMoveTutorialClickListener
import androidx.appcompat.widget.TooltipCompat

/**
 * Needs arguments holding a TemplateModel under TemplateModel.EXTRA; without arguments
 * onViewCreated returns before any list or fab wiring.
 */
class PhotoMultiListFragment : ToolbarFragment() {
    /**
     * Null when there is no parent fragment or it is of another type, so the pager calls below go
     * through safe calls.
     */
    val photoChooserPager: PhotoChooserPagerFragment?
        get() = parentFragment as? PhotoChooserPagerFragment

    @JvmField
    @State
    var mIsPostprocessing = false
    /**
     * Read from the arguments in onViewCreated; as a lateinit it throws if read before then.
     */
    lateinit var template: TemplateModel

    lateinit var recyclerView: RecyclerView
    /**
     * Built in onViewCreated; while it is null, hasSelectedPhotos, hasCheckedItems and canAddPhoto
     * all report false.
     */
    var adapter: PhotoChooserMultiSelectAdapter? = null

    /**
     * Background check started by onRecentItemsLoaded, kept so that a later load can cancel it
     * while it is still running.
     */
    @JvmField
    var checkJob: Job? = null
    lateinit var nextFab: FloatingActionButton

    @JvmField
    var helpControl: View? = null

    /**
     * Written by onFabVisibilityChanged and cleared by FabHideAnimationListener when the hide
     * animation ends.
     */
    @JvmField
    var fabVisible = false

    /**
     * Set by the pager while it plays the fab's hide animation; a show started meanwhile clears it.
     */
    @JvmField
    var fabHiding = false

    @JvmField
    var popupWindow: PopupWindow? = null
    /**
     * Wall-clock millis of the last maximum-photos snackbar; showMaxPhotosToast uses it to keep
     * these messages more than 2500 ms apart.
     */
    var lastToastTime = 0L

    /**
     * True when the multi-choice controller holds at least one checked position, and false when
     * there is no adapter.
     */
    val hasCheckedItems: Boolean
        get() = adapter?.run { choiceController.selectedPositions.size > 0 } ?: false

    /**
     * Analytics details per photo, keyed by the local identifier of its uri pair. The fab click
     * reads from it with !!, so the map itself must be non-null at that point, though a single
     * entry may be missing.
     */
    @JvmField
    @State
    var mPendingPhotoSelectedEvents: HashMap<String, PendingPhotoSelectedEvent?>? = HashMap()

    /**
     * Only forwards to the superclass and makes the override public.
     */
    public override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.new_photo_chooser_multi_list, container, false)

    /**
     * With checked items and a pager present, the pager is told that this child is selected and is
     * given the count, and the method stops there. Otherwise, if any slot holds a photo, the
     * pager's fab is refreshed.
     */
    override fun onResume() {
        super.onResume()

        if (hasCheckedItems) {
            val fragment = photoChooserPager
            fragment?.run {
                onChildFragmentSelected(this@PhotoMultiListFragment)
                // adapter!! holds here because hasCheckedItems is only true when an adapter
                // exists.
                updateSelectionCount(this@PhotoMultiListFragment.adapter!!.choiceController.selectedPositions.size)
                // This return inside the inline run leaves onResume itself, so updatePagerMode is
                // skipped once the pager has been updated.
                return
            }
        }
        if (hasSelectedPhotos()) {
            updatePagerMode()
        }
    }

    /**
     * Saves the adapter's models under CropNRotateModel.TAG, which onViewCreated reads back after
     * recreation. Checked positions are stored under the adapter's multiChoiceStateKey only when
     * there is at least one.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        adapter?.run {
            outState.putParcelableArrayList(CropNRotateModel.TAG, models)
            val checkedPositions = choiceController.selectedPositions
            val size = checkedPositions.size
            if (size > 0) {
                // putIntegerArrayList takes an ArrayList, so the positions are copied into one
                // sized to fit them.
                val list = ArrayList<Int>(size)
                list.addAll(checkedPositions)
                outState.putIntegerArrayList(PhotoChooserMultiSelectAdapter.multiChoiceStateKey, list)
            }
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val args = arguments ?: return

        // The cast requires the host to be a ToolbarActivity; any other host throws
        // ClassCastException here.
        val activity: BaseActivity = getBaseActivity() as ToolbarActivity
        val context = requireContext()
        // The !! makes a missing template fail at once instead of later in the adapter.
        template = args.getParcelable(TemplateModel.EXTRA)!!

        val modelsArray: ArrayList<CropNRotateModel>?
        if (savedInstanceState == null) {
            modelsArray = ArrayList(template.maxPhotos)
            if (args.containsKey(CropNRotateModel.TAG)) {
                Utils.getParcelableArrayFromBundle(args, CropNRotateModel.TAG, Array<CropNRotateModel>::class.java).let {
                    if (!it.isNullOrEmpty()) {
                        mIsPostprocessing = true
                        modelsArray.addAll(listOf(*it))
                    }
                }
            }
        } else {
            // After recreation the models come from onSaveInstanceState and the arguments are not
            // read again, so mIsPostprocessing relies on its saved @State value.
            modelsArray = savedInstanceState.getParcelableArrayList(CropNRotateModel.TAG)
        }

        val pagerFragment = photoChooserPager
        adapter = PhotoChooserMultiSelectAdapter(
            context,
            template,
            modelsArray,
            savedInstanceState,
            object : MultiChoiceController.OnMultiChoiceListener {
                // Each listener callback returns early once the fragment is dead, so events that
                // arrive late touch neither the views nor the pager.
                override fun onMultiChoiceStarted() {
                    if (UtilsCommon.isFragmentDead(this@PhotoMultiListFragment)) {
                        return
                    }

                    pagerFragment?.run {
                        onChildFragmentSelected(this@PhotoMultiListFragment)
                    }
                }

                // The end of a multi-choice updates the pager's action mode the same way as its
                // start.
                override fun onMultiChoiceFinished() {
                    onMultiChoiceStarted()
                }

                override fun onSelectionCountChanged(count: Int) {
                    if (UtilsCommon.isFragmentDead(this@PhotoMultiListFragment)) {
                        return
                    }

                    // The action mode title shows the count as text, for example "3" for three
                    // checked slots; without a pager or an action mode nothing changes.
                    pagerFragment?.actionMode?.title = count.toString()
                }

                override fun onNotSelectable() {
                    if (UtilsCommon.isFragmentDead(this@PhotoMultiListFragment)) {
                        return
                    }
                    Utils.showToast(context, R.string.post_process_change_result_locked, ToastType.MESSAGE)
                }
            },
            object : PhotoChooserMultiSelectAdapter.OnListInternalChangeListener {
                // Failed bitmap loads are ignored by this fragment.
                override fun onBitmapLoadFailed() {}
            })


        // A local non-null copy used for the wiring below; the drag listener still reads the
        // property through this@PhotoMultiListFragment.
        val adapter = this@PhotoMultiListFragment.adapter!!
        recyclerView = view.findViewById(R.id.multi_select_list)
        // Drag-to-reorder is driven by the adapter's dragCallback through an ItemTouchHelper
        // attached to this list.
        val touchHelper = ItemTouchHelper(adapter.dragCallback)
        touchHelper.attachToRecyclerView(recyclerView)
        adapter.dragListener = object : DragNDropListener {
            // After a move from i to j, the move is logged with both positions and the pager's fab
            // is refreshed if the pager has an active selection.
            override fun onItemMoved(i: Int, j: Int) {
                if (UtilsCommon.isFragmentDead(this@PhotoMultiListFragment)) {
                    return
                }

                AnalyticsEvent.logPhotoChooserReplace(
                    context,
                    mIsPostprocessing,
                    template.legacyId,
                    i,
                    j
                )

                refreshPagerSelection()
            }

            // Never refuses a move. When it is asked, any checked positions are cleared and the
            // pager's fab is refreshed first; a dead fragment also returns false.
            override fun refusesMove(i: Int, j: Int): Boolean {
                if (UtilsCommon.isFragmentDead(this@PhotoMultiListFragment)) {
                    return false
                }

                this@PhotoMultiListFragment.adapter?.run {
                    if (choiceController.selectedPositions.size > 0) {
                        choiceController.selectedPositions.clear()
                        updatePagerMode()
                    }
                }
                return false
            }
        }
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = DefaultItemAnimator()

        val res = context.resources

        // Slots run left to right in a single horizontal row, not reversed.
        recyclerView.layoutManager = SmoothScrollerManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Uses the activity's shared view pool, so item views can be reused by other lists that
        // use the same pool.
        recyclerView.setRecycledViewPool(activity.recycledViewPool)

        recyclerView.isNestedScrollingEnabled = false

        val previewMarginLeft = res.getDimensionPixelSize(R.dimen.selected_preview_container_edge_padding)
        val previewMarginRight = res.getDimensionPixelSize(R.dimen.selected_preview_divider)

        // A zero divider means no gap between items: equal side padding with clipToPadding off
        // lets the items scroll into the padding. Otherwise a ListSpacingItemDecoration spaces the
        // items with the divider and edge sizes.
        if (previewMarginRight == 0) {
            recyclerView.setPadding(previewMarginLeft, recyclerView.paddingTop, previewMarginLeft, recyclerView.paddingBottom)
            recyclerView.clipToPadding = false
        } else {
            recyclerView.addItemDecoration(
                ListSpacingItemDecoration(
                    previewMarginRight
                    , previewMarginLeft
                    , 0
                    , previewMarginLeft
                    , 0
                )
            )
        }

        // The help control is wired only under NewPhotoChooserActivity, so helpControl stays null
        // under any other host.
        if (activity is NewPhotoChooserActivity) {
            val newPhotoActivity = activity

            helpControl = view.findViewById<View>(R.id.control_help).apply {
                setOnClickListener(MultiMoveTutorialClickListener(this@PhotoMultiListFragment, newPhotoActivity))
            }
        }

        nextFab = view.findViewById(R.id.next_fab)
        // The fab's content description also serves as its tooltip.
        TooltipCompat.setTooltipText(nextFab, nextFab.contentDescription)
        nextFab.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (UtilsCommon.isFragmentDead(this@PhotoMultiListFragment)) {
                    return
                }

                // A click does nothing while no slot holds a photo.
                if (!hasSelectedPhotos()) {
                    return
                }

                this@PhotoMultiListFragment.adapter?.let { adapter ->
                    pagerFragment?.let { pagerFragment ->

                        val selectedList: ArrayList<CropNRotateModel> = adapter.getPickedModels()
                        // With more than one picked photo, the list joins the fab as a
                        // shared-element transition view; a single photo passes only the fab.
                        if (selectedList.size > 1) {
                            val p1 = Pair<View, String>(recyclerView, context.getString(R.string.transition_image_stack))
                            val p2 = Pair<View, String>(nextFab, context.getString(R.string.transition_fab))
                            pagerFragment.client?.onPhotosSelectedWithTransition(selectedList, p1, p2)
                        } else {
                            val p2 = Pair<View, String>(nextFab, context.getString(R.string.transition_fab))
                            pagerFragment.client?.onPhotosSelectedWithTransition(selectedList, p2)
                        }
                        // Only models whose isLockedOrResult and isFixed are both false are logged
                        // and collected for upload. For example, three picked models with one
                        // fixed give two pairs.
                        val pairs = ArrayList<ImageUriPair?>(selectedList.size)
                        for (i in selectedList.indices) {
                            val crop = selectedList[i]

                            if (!crop.isLockedOrResult && !crop.isFixed) {
                                pairs.add(crop.uriPair)

                                val localId = crop.uriPair.getLocalIdentifier(context)
                                val pendingPhotoSelectedEvent = mPendingPhotoSelectedEvents!![localId]

                                // Without a pending event, the logs fall back to defaults: photo
                                // index 0 and null template and source fields.
                                val fromSource = if (pendingPhotoSelectedEvent != null) pendingPhotoSelectedEvent.fromSource else ""
                                if (mIsPostprocessing) {
                                    AnalyticsEvent.logPostProcessingPhotoSelected(
                                        context,
                                        template.legacyId,
                                        fromSource,
                                        localId,
                                        i
                                    )
                                } else {
                                    // Composition templates are logged with their own
                                    // PhotoSelectedFor value.
                                    val psf = if (template is CompositionModel) AnalyticsEvent.PhotoSelectedFor.Composition else AnalyticsEvent.PhotoSelectedFor.Default
                                    AnalyticsEvent.logPhotoSelected(
                                        context,
                                        template.legacyId,
                                        fromSource,
                                        localId,
                                        psf,
                                        0,
                                        pendingPhotoSelectedEvent?.photoIndex ?: 0,
                                        pendingPhotoSelectedEvent?.templateId,
                                        pendingPhotoSelectedEvent?.sourceName,
                                        pendingPhotoSelectedEvent?.sourceDetail
                                    )
                                }
                            }
                        }

                        // Upload is submitted only while a network is available, and the pairs
                        // list is sent even when it is empty. Offline, the picks are still handed
                        // to the client and logged.
                        if (UtilsCommon.isNetworkAvailable(context)) {
                            CacheAndUpload.submitPairs(
                                context,
                                pagerFragment.sessionId,
                                pairs,
                                false,
                                AnalyticsInfo.create(
                                    template,
                                    AnalyticsEvent.ProcessingType.getProcessingType(context, template)
                                ),
                                AnalyticsEvent.ProcessingStage.UploadBg_1
                            )
                        }
                    }
                }

            }
        })

        // Brings the first empty slot into view at setup.
        scrollToSelectedPosition()

        if (!modelsArray.isNullOrEmpty()) {
            // Deferred with post so that the pager refresh runs later on the UI thread instead of
            // during view creation.
            nextFab.post { refreshPagerSelection() }
        }
    }

    /**
     * True while the photo count is below maxPhotos, for example 3 of 4. At 4 of 4, or with no
     * adapter, it returns false and shows the limit message if asked to.
     */
    fun canAddPhoto(showMessage: Boolean): Boolean {
        if (adapter?.run { photoCount < maxPhotos } == true) {
            return true
        }
        if (showMessage) {
            showMaxPhotosToast()
        }

        return false
    }

    fun showMaxPhotosToast() {
        // A second call within 2500 ms of the last message shows nothing. The time is stamped only
        // when the snackbar is really shown, so a call without an alive activity does not start
        // the quiet period.
        if (System.currentTimeMillis() - lastToastTime > 2500L) {
            val activity = getAliveActivity()
            if (activity != null) {
                Utils.showMessageSnackbar(activity as ToolbarActivity, R.string.photo_chooser_maximum_photos_achieved)
                lastToastTime = System.currentTimeMillis()
            }
        }
    }

    // Reuses remote uris of recent items for the selected photos; the rest are checked in the background
    fun onRecentItemsLoaded(recentItems: List<RecentSummaryLoader.RecentItem>) {
        if (UtilsCommon.isFragmentDead(this)) {
            return
        }
        // Needs an adapter with at least one picked model; otherwise no check starts.
        val adapter = adapter ?: return
        val selectedModels = adapter.getPickedModels()
        if (selectedModels.isNullOrEmpty()) {
            return
        }
        // An earlier check job is cancelled and cleared only while it has not completed. Otherwise
        // it stays until the new job below replaces it.
        checkJob?.let {
            if (!it.isCompleted) {
                it.cancel(null)
                checkJob = null
            }
        }
        // Pairs of source uri text and model for each picked photo that has a real source; empty
        // uris and the result stub are left out.
        val checkList = LinkedList<Pair<String, CropNRotateModel>>()
        for (model in selectedModels) {
            val uri = model.uriPair.source.uri
            if (!UtilsCommon.isEmpty(uri) && CropNRotateModel.RESULT_STUB_URI != uri) {
                checkList.add(Pair(uri.toString(), model))
            }
        }
        // Each recent item is compared with every pending pair. A pair whose uri text equals the
        // item's path gets the item's name as its remote uri and leaves the list, and two models
        // with the same source both match one item. For recent paths [a, x, b] and pairs for a and
        // b, one pair remains after a and none after b, so no check job starts.
        if (checkList.size > 0 && recentItems.size > 0) {
            val iterator = recentItems.iterator()
            // The do-while runs only after recentItems.size > 0 was checked, so the first next()
            // has an element.
            do {
                val item = iterator.next()
                val checkIterator = checkList.iterator()
                while (checkIterator.hasNext()) {
                    val pair = checkIterator.next()
                    if (pair.first == item.path) {
                        pair.second.uriPair.remote = SizedImageUri(Utils.parseUriOrNull(item.name), null)
                        checkIterator.remove()
                    }
                }
            } while (checkList.size > 0 && iterator.hasNext())
        }
        // Every picked photo matched a recent item, so no background check is needed.
        if (checkList.isEmpty()) {
            return
        }
        val context = requireContext()
        // The unmatched pairs go to checkPhotoMultiList with a callback bound to this fragment;
        // the returned job is kept so the next load can cancel it.
        checkJob = checkPhotoMultiList(CheckPhotoCallback(this), context, checkList)
    }

    fun scrollToSelectedPosition() {
        // On tablet layouts with a vertical list, no scroll is made.
        if (resources.getBoolean(R.bool.tablet_layouts)) {
            val mgr = recyclerView.layoutManager as LinearLayoutManager
            if (mgr.orientation == RecyclerView.VERTICAL) {
                return
            }
        }
        // Requires onViewCreated to have built the adapter; the !! throws otherwise.
        adapter!!.also {
            // Clamps the first empty position into 0..maxPhotos - 1. With maxPhotos 4, a result of
            // -1 scrolls to 0 and a result of 5 scrolls to 3.
            recyclerView.smoothScrollToPosition(min(it.maxPhotos - 1, max(0, it.findFirstEmptyIndex())))
        }
    }

    /**
     * Only asks the pager to update its fab; nothing happens when the fragment is dead or there is
     * no pager.
     */
    fun updatePagerMode() {
        if (UtilsCommon.isFragmentDead(this)) {
            return
        }

        photoChooserPager?.updateFab()
    }

    /**
     * Records the visibility reported for the fab without touching the view.
     */
    fun onFabVisibilityChanged(visible: Boolean) {
        fabVisible = visible
    }

    /**
     * Shows the help control while the list holds photos and hides it when it is empty; a control
     * already in that state is left alone.
     */
    fun updateHelpState() {
        val controlHelp = helpControl ?: return
        val show = hasSelectedPhotos()
        if (show != (controlHelp.visibility == View.VISIBLE)) {
            animateHelpControl(show)
        }
    }

    /**
     * New photos went into the first free slots; the list scrolls on to the next free one.
     */
    fun onPhotosAdded() {
        if (UtilsCommon.isFragmentDead(this)) {
            return
        }
        scrollToSelectedPosition()
    }

    /**
     * Counts filled slots, not checked ones: it is true whenever any photo is present, even with
     * no multi-choice active.
     */
    fun hasSelectedPhotos(): Boolean {
        return adapter?.let { it.photoCount > 0 } ?: false
    }

    fun refreshPagerSelection() {
        if (UtilsCommon.isFragmentDead(this)) {
            return
        }

        // The refresh happens only when both this fragment and the pager are alive and a
        // selection is active.
        photoChooserPager?.run {
            if (!UtilsCommon.isFragmentDead(this)) {
                if (hasActiveSelection()) {
                    updateFab()
                }
            }
        }
    }

    /**
     * First cancels any animate() run on the control. Showing makes the view visible before its
     * animation starts. Hiding keeps it visible until the hide animation ends, then sets GONE only
     * if the fragment is still alive.
     */
    fun animateHelpControl(show: Boolean) {
        val controlHelp = helpControl ?: return

        controlHelp.animate().cancel()
        if (show) {
            controlHelp.visibility = View.VISIBLE
            val anim = AnimationUtils.loadAnimation(context, R.anim.help_control_show)
            controlHelp.startAnimation(anim)
        } else {

            val anim = AnimationUtils.loadAnimation(context, R.anim.help_control_hide)
            anim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    if (UtilsCommon.isFragmentDead(this@PhotoMultiListFragment)) {
                        return
                    }
                    helpControl?.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })

            controlHelp.startAnimation(anim)
        }
    }

    class PendingPhotoSelectedEvent : Parcelable {
        @JvmField
        val fromSource: String?

        @JvmField
        val screenName: String?

        @JvmField
        val photoIndex: Int

        @JvmField
        val templateId: String?

        @JvmField
        val sourceName: String?

        @JvmField
        val sourceDetail: String?

        constructor(parcel: Parcel) {
            // Reads the fields in the same order that writeToParcel writes them; changing one
            // order without the other shifts every later field.
            fromSource = parcel.readString()
            screenName = parcel.readString()
            photoIndex = parcel.readInt()
            templateId = parcel.readString()
            sourceName = parcel.readString()
            sourceDetail = parcel.readString()
        }

        constructor(
            fromSource: String?,
            screenName: String?,
            photoIndex: Int,
            templateId: String?,
            sourceName: String?,
            sourceDetail: String?,
        ) {
            this.fromSource = fromSource
            this.screenName = screenName
            this.photoIndex = photoIndex
            this.templateId = templateId
            this.sourceName = sourceName
            this.sourceDetail = sourceDetail
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(fromSource)
            parcel.writeString(screenName)
            parcel.writeInt(photoIndex)
            parcel.writeString(templateId)
            parcel.writeString(sourceName)
            parcel.writeString(sourceDetail)
        }

        companion object {
            /**
             * Lets Android rebuild instances from a Parcel, as Parcelable requires.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<PendingPhotoSelectedEvent> = object : Parcelable.Creator<PendingPhotoSelectedEvent> {
                override fun createFromParcel(parcel: Parcel): PendingPhotoSelectedEvent = PendingPhotoSelectedEvent(parcel)

                override fun newArray(size: Int): Array<PendingPhotoSelectedEvent?> = arrayOfNulls(size)
            }
        }
    }

    companion object {
        /**
         * Log tag built from the class's simple name by UtilsCommon.getTag.
         */
        @JvmField
        val TAG: String = UtilsCommon.getTag(PhotoMultiListFragment::class.java.simpleName)
    }
}
