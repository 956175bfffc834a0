/*
 * Hosts a tabbed photo picker: a ViewPager of child chooser pages, built by
 * PhotoChooserPageAdapter and mirrored in a TabLayout, plus launches of the system camera and
 * gallery. Results from the camera, gallery, recent and web sources are processed asynchronously
 * and end in addPhotos. For multi-photo templates, addPhotos fills slots in a child
 * PhotoMultiListFragment; for other templates it hands the photos to the PhotoChooserClient.
 * Selection can live on the current PhotoChooser page or in the multi list, and clearSelection,
 * hasActiveSelection and updateFab keep the toolbar action mode and the next button in step with
 * it. A RecentSummaryLoader result picks the default tab, and pending picks kept in saved state
 * are replayed when the view is recreated.
 */
package com.velvador.photostudio.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.Interpolator
import android.widget.ImageView

import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.core.util.Pair
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator
import androidx.lifecycle.ViewModelProvider
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import androidx.viewpager.widget.ViewPager
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.velvador.photostudio.utils.AppHelpers
import com.google.android.material.tabs.TabLayout
import com.velvador.analytics.vmanalytics.EventParams
import com.velvador.photostudio.activities.BaseActivity
import com.velvador.photostudio.activities.PortraitCameraActivity
import com.velvador.photostudio.activities.ToolbarActivity
import com.velvador.photostudio.adapters.PhotoChooserPageAdapter
import com.velvador.photostudio.controls.AlbumPicker
import com.velvador.photostudio.controls.PhotoChooser
import com.velvador.photostudio.controls.TabWithArrow
import com.velvador.photostudio.controls.ToolbarActionMode
import com.velvador.photostudio.doll.DollActivity
import com.velvador.photostudio.exceptions.CameraAppNotFoundException
import com.velvador.photostudio.exceptions.GalleryAppNotFoundException
import com.velvador.photostudio.loaders.ImageSearchLoader
import com.velvador.photostudio.loaders.RecentSummaryLoader
import com.velvador.photostudio.models.AnalyticsInfo
import com.velvador.photostudio.models.CropNRotateModel
import com.velvador.photostudio.models.ImageUriPair
import com.velvador.photostudio.models.TemplateModel
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.models.neuroport.NeuroPortraitHelper
import com.velvador.photostudio.services.CacheAndUpload
import com.velvador.photostudio.services.CacheRecentCheckerService
import com.velvador.photostudio.services.FaceFinderService
import com.velvador.photostudio.utils.AsyncPhotoChooseProcessor
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.MediaStoreHelper
import com.velvador.photostudio.utils.PermissionHelper
import com.velvador.photostudio.utils.UltrafastActionBlocker
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper
import com.velvador.photostudio.viewmodel.PhotoChooserViewModel
import com.velvador.photostudiopro.R
import com.velvador.stickers.models.Size
import com.velvador.stickers.utils.UtilsCommon
import com.velvador.stickers.utils.toast.ToastType

import icepick.State

import java.io.File
import java.util.ArrayList
import java.util.Collections

import unnamed.GallerySelectionCallback
import unnamed.GalleryUploadTask
import unnamed.ListFullRunnable
import unnamed.PagerLayoutRunnable
import unnamed.PermissionResultCallback
import unnamed.PhotoChooseCallback
import unnamed.RecentSelectionCallback
import unnamed.RecentSelectionTask
import unnamed.WebSelectionCallback
import unnamed.WebSelectionTask

/**
 * client is set only by newInstance and is not stored in the arguments bundle, so a fragment
 * recreated from saved state has a null client unless other code assigns it. Every use below
 * checks for null before calling it.
 */
class PhotoChooserPagerFragment()
	: ToolbarFragment(),
		  MainTabsFragment.OnPageSelectedListener,
		  LoaderManager.LoaderCallbacks<RecentSummaryLoader.Data> {

	/**
	 * Holds the page fragment that last received onPageSelected2; the tab listener calls
	 * onPageDeselected on it before handing off to a different page.
	 */
	var pageSelectedListener: MainTabsFragment.OnPageSelectedListener? = null

	/**
	 * tabWithArrow, tabLayout, viewPager and pageAdapter are created in onViewCreated and stay
	 * null before that. Many methods dereference them with !!, so those methods must run only
	 * after the view exists.
	 */
	var tabWithArrow: TabWithArrow? = null
	@JvmField var actionMode: ActionMode? = null
	var tabLayout: TabLayout? = null
	var viewPager: ViewPager? = null
	var pageAdapter: PhotoChooserPageAdapter? = null
	/**
	 * Created in onViewCreated; onDestroy dismisses its popup and sets this back to null.
	 */
	var albumPicker: AlbumPicker? = null
	var showCameraButton = false
	/**
	 * True only when the view is created without saved state. While it is true, tab-switch
	 * analytics and the arrow animation are suppressed, and applyTemplateTabs does not move the
	 * pager. doDefaultTabSelect clears it.
	 */
	var firstLaunch = false
	@JvmField var client: PhotoChooserClient? = null

	/**
	 * Set only for doll templates, and only when the theme supplies both colors.
	 * doDefaultTabSelect also uses the tint for the tab indicator.
	 */
	var toolbarColor: Int? = null
	var toolbarTintColor: Int? = null

	@JvmField @State var mCameraFile: File? = null
	@JvmField @State var mTemplate: TemplateModel? = null
	/**
	 * Holds the current iws value; applyTemplateTabs replaces it with the template's value for the
	 * target slot before the page adapter is built.
	 */
	@JvmField @State var mTab: String? = "web"
	/**
	 * Read from Settings only on a fresh start. On restore it comes back from saved state, so the
	 * web page's presence matches the restored pages.
	 */
	@JvmField @State var mWebEnable = false
	/**
	 * The last pick and its source ("camera", "gallery" or "web"). The web source also keeps its
	 * iws and celebrity here. onViewCreated replays the pick only when both URIs and source are
	 * set.
	 */
	@JvmField @State var mPendingSelectedUris: ArrayList<Uri>? = null
	@JvmField @State var mPendingSelectedSource: String? = null
	@JvmField @State var mPendingSelectedIws: String? = null
	@JvmField @State var mPendingSelectedCelebrity: String? = null
	/**
	 * Recomputed after every permission request. If it is still true when onResume finds storage
	 * permission held, the change triggers refreshAfterPermission. While true, it also blocks the
	 * album picker and the tab arrow.
	 */
	@JvmField @State var mNoStoragePermissions = false

	/**
	 * Returns -1.0 when there is no client; that value is then sent to uploads and to the
	 * recent-checker service.
	 */
	val sessionId: Double
		get() = if (client != null) client!!.getSessionId() else -1.0

	/**
	 * If the host activity implements this and onCameraClick returns true, captureImage2 marks the
	 * action blocker as blocked and returns without opening any camera.
	 */
	interface OnCameraClickProcessor {
		fun onCameraClick(): Boolean = handleBackPress()

		/** NewPhotoChooserActivity answers the camera click under this name. */
		fun handleBackPress(): Boolean = false
	}

	/**
	 * Its blocked flag is set after each successful launch, and also when the host activity or
	 * PortraitCameraActivity takes the camera click. Only the top of onActivityResult sets it back
	 * to false.
	 */
	val actionBlocker = UltrafastActionBlocker()

	/**
	 * The handler is bound to the main looper, so onChange runs on the UI thread. onViewCreated
	 * registers this observer on the images content URI, including descendants, and each change
	 * queues a default face-finder run.
	 */
	val contentObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
		override fun onChange(selfChange: Boolean) {
			// The one-argument overload forwards to the two-argument one, so both callback forms
			// behave the same.
			this.onChange(selfChange, null)
		}

		override fun onChange(selfChange: Boolean, uri: Uri?) {
			// The observer can still fire until it is unregistered in onDestroyView, so liveness is
			// checked first.
			if (!UtilsCommon.isDead(this@PhotoChooserPagerFragment)) {
				FaceFinderService.enqueueDefault(requireContext())
			}
		}
	}

	val permissionHelper = PermissionHelper(this)

	/**
	 * Passed with every request made through permissionHelper in requestPermissions and receives
	 * the per-permission grant map.
	 */
	val permissionResultCallback: ActivityResultCallback<Map<String, Boolean>> = PermissionResultCallback(this)

	/**
	 * Handed to ToolbarActionMode by startActionMode; it drives the contextual toolbar shown while
	 * items are selected.
	 */
	val actionModeCallback = object : ActionMode.Callback {
		@TargetApi(21)
		override
		// actionMode is nulled before clearSelection runs. clearSelection ends in updateFab, which
		// would otherwise call finish on the mode that is already closing, and startActionMode
		// needs the null to create a new mode later. The else branch casts the host to
		// BaseActivity, so a host that is neither activity type throws ClassCastException.
		fun onDestroyActionMode(mode: ActionMode) {
			actionMode = null
			clearSelection(null)
			if (!UtilsCommon.isDead(this@PhotoChooserPagerFragment)) {
				val activity = requireActivity()
				if (activity is ToolbarActivity) {
					activity.applyTheme(activity.theme)
				} else {
					(activity as BaseActivity).applyStatusBarColor(activity)
				}
			}
		}

		override
		// The default status bar color shown here is replaced in onDestroyActionMode by the theme
		// or BaseActivity color.
		fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
			if (!UtilsCommon.isDead(this@PhotoChooserPagerFragment)) {
				(activity as BaseActivity).setDefaultStatusBarColor()
			}

			// Inflate Menu from xml resource
			val inflater = mode.menuInflater
			// The menu is cleared before inflating so that a second inflation cannot leave
			// duplicate items.
			menu.clear()
			inflater.inflate(R.menu.new_photochooser_contextual, menu)
			return true
		}

		override
		// Returning false tells the framework that the menu was not changed.
		fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
			// Return false if nothing is done
			return false
		}

		override
		fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
			// Handle all possible callbacks configured in the xml file
			if (UtilsCommon.isDead(this@PhotoChooserPagerFragment)) {
				return false
			}

			// Only R.id.delete is handled; any other item falls through and returns false, so it
			// is not consumed.
			when (item.itemId) {
				R.id.delete -> {
					// With a selection active on the current PhotoChooser page, delete calls
					// setFocusMode with the template's legacyId, so mTemplate must be non-null.
					// Without such a page, delete removes the checked slots of the multi list.
					val chooser = currentChooser
					if (chooser != null && chooser.isAvailable) {
						chooser.setFocusMode(mTemplate!!.legacyId)
					} else {
						val listFragment = getMultiListFragment()
						if (listFragment != null && !UtilsCommon.isDead(listFragment)) {
							val adapter = listFragment.adapter
							if (adapter != null) {
								val checked: MutableList<Int> = adapter.choiceController.selectedPositions
								if (checked.size > 0) {
									val size = checked.size
									if (size > 0) {
										// remove from the end so that earlier positions stay valid
										Collections.sort(checked)
										// listIterator(size) starts past the last element, so
										// previous() walks from the highest position down. For
										// example, checked [4, 1, 2] is sorted to [1, 2, 4] and
										// visited as 4, 2, 1.
										val iterator = checked.listIterator(size)
										while (iterator.hasPrevious()) {
											val position = iterator.previous()
											// Negative positions and slots that are already empty
											// are skipped, so photoCount drops exactly once per
											// photo actually removed.
											if (position >= 0) {
												val listAdapter = listFragment.adapter!!
												if (listAdapter.getModelAt(position) == null) {
													continue
												}
												// count tracks the non-null slots only; models can
												// hold null holes that addPhotos fills again before
												// it appends.
												listAdapter.photoCount--
												listAdapter.models[position] = null

												val context = listFragment.context
												val manager = AnalyticsWrapper.getAnalyticManager(context)
												// The event name depends on whether the list is in
												// postprocessing; the slot index is sent as a
												// decimal string.
												val eventName = if (listFragment.mIsPostprocessing)
													"postprocessing_photo_chooser_deleted"
												else
													"photo_chooser_deleted"
												val builder = EventParams.builder()
												builder.add("legacyId", AnalyticsEvent.toAnalyticsValue(listFragment.template.legacyId))
												builder.add("position", Integer.toString(position))
												manager.sendEvent(eventName, builder.params, false)
												// The slot is rebound individually so that its cell
												// redraws as empty; models keeps its size, so other
												// positions do not move.
												listFragment.adapter!!.notifyItemChanged(position)
											}
										}

										// After the loop, the pager mode is recomputed from the
										// new count and the checked state is cleared on the
										// recycler view.
										listFragment.updatePagerMode()
										val listAdapter = listFragment.adapter!!
										listAdapter.choiceController.clearSelection(listFragment.recyclerView)
									}
								} else {
									// When nothing is checked, or the list has no adapter, only
									// the help state is refreshed.
									listFragment.updateHelpState()
								}
							} else {
								listFragment.updateHelpState()
							}
						}
					}

					// clearSelection(null) resets every page and ends in updateFab, which finishes
					// the action mode; returning true consumes the click.
					clearSelection(null)
					return true
				}
				else -> {
				}
			}

			return false
		}
	}

	//region Template

	val isMultiPhotoTemplate: Boolean
		get() = mTemplate != null && mTemplate!!.isMultiTemplate

	val isFaceDetectionTemplate: Boolean
		get() = mTemplate != null && mTemplate!!.faceDetection

	/**
	 * Picks the iws for the slot the next photo goes into and pushes it, together with the
	 * template's search query, into the page adapter. A live web page is updated in place; without
	 * one, the pages are rebuilt. The method does nothing when the multi list is full
	 * (canAddPhoto(false)) or there is no template. The first call comes from onViewCreated before
	 * viewPager and pageAdapter exist, so that call only sets mTab, which the adapter constructor
	 * then receives.
	 */
	fun applyTemplateTabs() {
		var needUpdateTabs = false
		val fragment = getMultiListFragment()
		if (fragment != null && !fragment.canAddPhoto(false)) {
			return
		}

		if (mTemplate == null) {
			return
		}

		var position = 0
		if (fragment != null) {
			val adapter = fragment.adapter
			// A slot-specific position is used only when the template has more than one iws entry.
			// For example, with three entries and findFirstEmptyIndex returning 1, mTab becomes
			// getIWS(1); otherwise getIWS(0) is used.
			if (!UtilsCommon.isEmptyArray(mTemplate!!.iws) && mTemplate!!.iws.size > 1 && adapter != null) {
				position = adapter.findFirstEmptyIndex()
			}
		}

		mTab = mTemplate!!.getIWS(position)
		val iws = mTab
		val searchQuery = mTemplate!!.getWebTabSearchQuery()
		// After the first launch, an active web tab moves the pager to page 2. On the first
		// launch, doDefaultTabSelect chooses the page instead.
		if (isWebTabActive) {
			if (viewPager != null) {
				if (!firstLaunch) {
					viewPager!!.currentItem = 2
				}
			}
		}
		if (pageAdapter != null) {
			val adapter = pageAdapter
			// The adapter is touched only when iws or the query differs; TextUtils.equals treats
			// two nulls as equal.
			if (!TextUtils.equals(iws, adapter!!.iwsn) || !TextUtils.equals(searchQuery, adapter.webSearchQuery)) {
				val reuseWebTab = true

				adapter.iwsn = iws
				adapter.webSearchQuery = searchQuery
				// update web tab
				val tab = adapter.getFragment(if (!adapter.hasExtraTab) -2 else 2)
				// A live web fragment is retargeted rather than recreated. Its search restarts,
				// one loader is destroyed, the image search loader's scope moves to the new iws,
				// and the recent data reloads for it.
				if (tab is PhotoChooserWebFragment && !UtilsCommon.isDead(tab)) {
					if (!TextUtils.equals(iws, tab.mTab)) {
						tab.startImageSearch()
						tab.iwsChanged = true
						tab.mTab = iws
						val loaderManager = tab.loaderManager
						loaderManager.destroyLoader(74661)
						if (!UtilsCommon.isDead(tab)) {
							if (tab.keyboardVisible) {
								tab.hideKeyboard()
							}

							val loader = loaderManager.getLoader<Any>(44465)
							if (loader is ImageSearchLoader) {
								if (!TextUtils.equals(tab.mTab, loader.searchScope)) {
									loader.searchScope = tab.mTab
								}
							}

							// A tags-requested event carrying the new iws is logged before the
							// recent data reloads with it.
							val recentData = tab.getRecentLiveData()
							if (recentData != null) {
								val manager = AnalyticsWrapper.getAnalyticManager(tab.context)
								val builder = EventParams.builder()
								builder.add("iws", tab.mTab)
								manager.sendEvent("photo_chooser_tags_requested", builder.params)
								recentData.iws = tab.mTab
								recentData.reload()
							}

							// Caption and hint are refreshed only when the search panel height
							// changed.
							if (tab.updateSearchPanelHeight(tab.resources)) {
								tab.updateCaptionAndHint()
							}
						}
					}

					// The search text is applied even when iws is unchanged, because the query
					// alone may be what differs.
					tab.setSearchText(searchQuery)
				} else {
					// With no live web fragment, the pages are rebuilt. updatingWebTab stays true
					// only while notifyDataSetChanged runs.
					adapter.updatingWebTab = true
					adapter.notifyDataSetChanged()
					adapter.updatingWebTab = false
				}

				// needUpdateTabs becomes true whenever the adapter's values changed, so
				// refreshTabs rebuilds the tab titles.
				needUpdateTabs = reuseWebTab
			}

			if (needUpdateTabs) {
				refreshTabs()
			}
		}
	}

	/**
	 * Keeps the action mode and the multi list's next button consistent with the current
	 * selection. For a multi template whose list is not attached yet, it does nothing.
	 */
	fun updateFab() {
		if (isMultiPhotoTemplate && getMultiListFragment() == null) {
			return
		}

		val hasSelection = hasActiveSelection()
		// A selection starts the action mode, which is a no-op if one already exists; no selection
		// finishes any open mode.
		if (hasSelection) {
			startActionMode()
		} else if (actionMode != null) {
			actionMode!!.finish()
		}

		val fragment = getMultiListFragment()
		if (fragment != null) {
			if (!hasSelection) {
				// The button is touched only when the list has selected photos. It is shown while
				// nothing is checked and hidden while something is checked; with no selected
				// photos it is left as is.
				if (!UtilsCommon.isDead(fragment) && fragment.nextFab != null && fragment.hasSelectedPhotos()) {
					fragment.onFabVisibilityChanged(true)
					// The show animation restarts if the button is hidden or a hide is in
					// progress. Clearing fabHiding makes the pending hide's end callback leave the
					// button visible.
					if (fragment.nextFab.visibility != View.VISIBLE || fragment.fabHiding) {
						fragment.nextFab.visibility = View.VISIBLE
						fragment.nextFab.animate().cancel()
						fragment.fabHiding = false
						val animation = AnimationUtils.loadAnimation(fragment.context, R.anim.fab_show)
						animation.interpolator = LinearOutSlowInInterpolator()
						animation.setAnimationListener(object : Animation.AnimationListener {
							override fun onAnimationStart(animation: Animation?) {}

							override fun onAnimationEnd(animation: Animation?) {}

							override fun onAnimationRepeat(animation: Animation?) {}
						})
						fragment.nextFab.startAnimation(animation)
					}
				}
			} else if (!UtilsCommon.isDead(fragment) && fragment.nextFab != null && fragment.hasSelectedPhotos()) {
				fragment.onFabVisibilityChanged(false)
				if (fragment.nextFab.visibility == View.VISIBLE) {
					fragment.nextFab.animate().cancel()
					// fabHiding stays true until a later show clears it. The end listener checks
					// the flag so it does not hide a button that was shown again meanwhile.
					fragment.fabHiding = true
					val animation = AnimationUtils.loadAnimation(fragment.context, R.anim.fab_show)
					// plays the show animation backwards
					animation.interpolator = Interpolator { input -> Math.abs(input - 1f) }
					animation.setAnimationListener(object : Animation.AnimationListener {
						override fun onAnimationStart(animation: Animation?) {}

						override fun onAnimationEnd(animation: Animation?) {
							if (fragment.fabHiding) {
								fragment.nextFab?.visibility = View.GONE
							}
						}

						override fun onAnimationRepeat(animation: Animation?) {}
					})
					fragment.nextFab.startAnimation(animation)
				}
			}
		}
	}

	//endregion

	fun refreshTabs() {
		// Rebuilds every tab from the adapter, skipping the recent page's position while
		// recentHidden is set. For example, with 4 pages, recent at 1 and recentHidden set, tabs
		// are made for pages 0, 2 and 3. Tabs are added with setSelected false, so adding them
		// does not select any tab.
		if (UtilsCommon.isDead(this)) {
			return
		}

		tabLayout!!.removeAllTabs()
		if (pageAdapter != null) {
			val restricted = pageAdapter!!.recentHidden
			val count = pageAdapter!!.count
			var i = 0
			while (i < count) {
				if (!restricted || i != pageAdapter!!.getRecentPosition()) {
					tabLayout!!.addTab(
							tabLayout!!.newTab().setText(pageAdapter!!.getPageTitle(i)),
							false)
				}

				i++
			}

			tabWithArrow!!.updateTabViews()
			// Afterwards, the tab whose index equals the pager's current item is selected,
			// provided that many tabs exist.
			if (viewPager != null && count > 0) {
				val selectedTabIndex = viewPager!!.currentItem
				if (selectedTabIndex != tabLayout!!.selectedTabPosition) {
					if (selectedTabIndex < tabLayout!!.tabCount) {
						val tab = tabLayout!!.getTabAt(selectedTabIndex)
						tab?.select()
					}
				}
			}
		}
	}

	/**
	 * The back press is consumed only when it has a selection to clear.
	 */
	fun handleBackPress(): Boolean {
		if (hasActiveSelection()) {
			clearSelection(null)
			return true
		}

		return false
	}

	/**
	 * True when the current PhotoChooser page reports itself available, or when a multi template's
	 * list has checked items.
	 */
	fun hasActiveSelection(): Boolean {
		val chooser = currentChooser
		return (chooser != null && chooser.isAvailable)
				|| (isMultiPhotoTemplate && (getMultiListFragment()?.hasCheckedItems ?: false))
	}

	/**
	 * Clears selections everywhere except in the child's own class, then opens the action mode and
	 * syncs the button.
	 */
	fun onChildFragmentSelected(child: Fragment) {
		clearSelection(child.javaClass)
		startActionMode()
		updateFab()
	}

	/**
	 * No-op handlers; this fragment is itself an OnPageSelectedListener for its parent.
	 */
	override fun onPageDeselected() {}

	override fun onPageSelected2() {}

	override fun onPageReselected() {}

	/**
	 * An item is about to be opened: any multi-selection in progress ends first, which also closes
	 * the action mode.
	 */
	fun beforeChoose() {
		clearSelection(null)
	}

	fun clearChildSelection(fragment: Fragment) {
		clearSelection(fragment.javaClass)
	}

	/**
	 * c names the class whose selection is kept, and null clears everything. With c =
	 * PhotoMultiListFragment, every PhotoChooser page is reset but the list keeps its checks. With
	 * a PhotoChooser class, the pages are kept and the list is cleared. Every call ends in
	 * updateFab.
	 */
	fun clearSelection(c: Class<out Fragment>?) {
		// isAssignableFrom matches any subtype of PhotoChooser, not just the exact class.
		if (c == null || !PhotoChooser::class.java.isAssignableFrom(c)) {
			val adapter = pageAdapter ?: return
			val fragments = adapter.fragments ?: return
			if (fragments.size() == 0) {
				return
			}

			// The pages are walked with keyAt, so only instantiated pages are visited, and dead
			// ones are skipped.
			for (i in 0 until fragments.size()) {
				val key = fragments.keyAt(i)
				val fragment = fragments[key]
				if (UtilsCommon.isDead(fragment)) {
					continue
				}

				if (fragment is PhotoChooser) {
					fragment.reset()
				}
			}
		}

		if (c != PhotoMultiListFragment::class.java) {
			val listFragment = getMultiListFragment()
			if (listFragment != null) {
				val adapter = listFragment.adapter
				if (adapter != null && adapter.choiceController.selectedPositions.size > 0) {
					val listAdapter = listFragment.adapter!!
					listAdapter.choiceController.clearSelection(listFragment.recyclerView)
				}
			}
		}

		updateFab()
	}

	fun setPendingSelection(uris: List<Uri>?, source: String?) {
		// The URIs are copied into a new list, so later changes to the caller's list do not reach
		// saved state. A null or empty list clears the pending URIs, but the source is still
		// stored.
		mPendingSelectedUris = if (UtilsCommon.isEmptyList(uris)) null else ArrayList(uris!!)
		mPendingSelectedSource = source
	}

	/**
	 * Creates at most one mode at a time and needs a live fragment plus a client that returns a
	 * toolbar. It returns true only when a new mode was created.
	 */
	fun startActionMode(): Boolean {
		if (!UtilsCommon.isDead(this) && actionMode == null && client != null) {
			val toolbar = client!!.getToolbar() ?: return false
			actionMode = ToolbarActionMode(context, toolbar, actionModeCallback, true)
			return true
		}

		return false
	}

	fun updateSelectionCount(count: Int) {
		if (actionMode != null) {
			actionMode!!.title = Integer.toString(count)
		}
	}

	/**
	 * The steps run in this order. First the selection is cleared and the source is logged. Then
	 * the host activity, and after it PortraitCameraActivity for neuro-portrait or camera-chooser
	 * templates, may take the click. Next comes the camera permission, but only if the app's
	 * manifest requests it. After that, canLaunchPicker must pass, and only then is the system
	 * capture intent sent.
	 */
	fun captureImage2() {
		if (UtilsCommon.isDead(this)) {
			return
		}

		val context = requireContext()
		clearSelection(null)
		AnalyticsEvent.logPhotoChooserSourceSelected(context, "camera")

		val activity = activity
		if (activity is OnCameraClickProcessor && (activity as OnCameraClickProcessor).onCameraClick()) {
			actionBlocker.blocked = true
			return
		}

		if (NeuroPortraitHelper.isNeuroPortrait(mTemplate)
				|| Settings.isCameraPhotoChooser(context, mTemplate)) {
			val template = mTemplate
			val cameraIntent = Intent(context, PortraitCameraActivity::class.java)
			val extras = Bundle()
			extras.putParcelable(TemplateModel.EXTRA, template)
			cameraIntent.putExtras(extras)
			startActivity(cameraIntent)
			actionBlocker.blocked = true
			return
		}

		var needCamPermission = false
		try {
			// requestedPermissions comes from this app's own package info. If the lookup throws,
			// needCamPermission stays false and capture continues without asking.
			val pi = context.packageManager.getPackageInfo(context.packageName,
					PackageManager.GET_PERMISSIONS)
			needCamPermission = Utils.containsObject(pi.requestedPermissions,
					Manifest.permission.CAMERA)
		} catch (ex: Throwable) {
			ex.printStackTrace()
		}

		if (needCamPermission
				&& !requestPermissions(true, Manifest.permission.CAMERA)) {
			Log.i(TAG, "captureImage() NO Permission")
			return
		}

		if (!canLaunchPicker()) {
			return
		}

		Log.i(TAG, "captureImage() OK")

		try {
			mCameraFile = MediaStoreHelper.createPhotoFile(context)

			val photoUri = if (UtilsCommon.hasNougat())
				Utils.getFileUri(context, mCameraFile)
			else
				Uri.fromFile(mCameraFile)

			val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
			// The camera app is granted read access to the output URI.
			takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
			startActivityForResult(takePictureIntent, REQUEST_CAMERA)
			actionBlocker.blocked = true
		} catch (ae: ActivityNotFoundException) {
			// A missing camera app is reported as CameraAppNotFoundException; any other failure is
			// shown as it is.
			AppHelpers.showError(context, TAG, CameraAppNotFoundException())
		} catch (e: Throwable) {
			AppHelpers.showError(context, TAG, e)
		}
	}

	/**
	 * Returns the page fragment at the pager's current index when that fragment is a PhotoChooser.
	 * It is null before the view exists, when no adapter is set, or when the page is not
	 * instantiated.
	 */
	val currentChooser: PhotoChooser?
		get() {
			if (viewPager == null) {
				return null
			}

			val selectedTabIndex = viewPager!!.currentItem
			val adapter = pageAdapter
			return if (adapter != null) {
				adapter.fragments[selectedTabIndex] as? PhotoChooser
			} else null
		}

	/**
	 * ACTION_GET_CONTENT is tried first, limited to packageToStart when one is given. If no
	 * activity handles it, the same intent is resent as ACTION_OPEN_DOCUMENT under
	 * REQUEST_PHOTO_OPEN, so the result handler knows to take persistable permission.
	 */
	fun selectImage2(packageToStart: String?) {
		if (UtilsCommon.isDead(this)) {
			return
		}

		val context = requireContext()
		if (!canLaunchPicker()) {
			return
		}

		Log.i(TAG, "selectImage() OK")

		try {
			val photoPicker = Intent()
			photoPicker.type = "image/*"
			photoPicker.addCategory(Intent.CATEGORY_OPENABLE)
			photoPicker.putExtra(Intent.EXTRA_LOCAL_ONLY, false)
			// Multiple selection is offered only when more than one slot remains. For example, a
			// template with 5 slots holding 3 photos leaves 2, so multiple is allowed; 1 remaining
			// means a single pick.
			if (remainingPhotoCount > 1) {
				photoPicker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
			}

			try {
				if (!TextUtils.isEmpty(packageToStart)) {
					photoPicker.setPackage(packageToStart)
				}

				photoPicker.action = Intent.ACTION_GET_CONTENT
				startActivityForResult(photoPicker, REQUEST_PHOTO)
				actionBlocker.blocked = true
			} catch (ae: ActivityNotFoundException) {
				photoPicker.action = Intent.ACTION_OPEN_DOCUMENT
				startActivityForResult(photoPicker, REQUEST_PHOTO_OPEN)
				actionBlocker.blocked = true
			}
		} catch (ae: ActivityNotFoundException) {
			AppHelpers.showError(context, TAG, GalleryAppNotFoundException())
		} catch (e: Throwable) {
			AppHelpers.showError(context, TAG, e)
		}
	}

	/**
	 * Returns 1 for single-photo templates and for multi templates whose list is not attached yet,
	 * and 0 when the list has no adapter. Otherwise it returns template maxPhotos minus
	 * photoCount; for example, 4 minus 4 gives 0.
	 */
	val remainingPhotoCount: Int
		get() {
			var maxPhotos = 1
			if (isMultiPhotoTemplate) {
				val fragment = getMultiListFragment()
				if (fragment != null) {
					val adapter = fragment.adapter
					maxPhotos = if (adapter == null) 0 else fragment.template.maxPhotos - adapter.photoCount
				}
			}

			return maxPhotos
		}

	/**
	 * Looked up by tag in the child fragment manager. It is null for single-photo templates and
	 * until the replace transaction in onViewCreated has run.
	 */
	fun getMultiListFragment(): PhotoMultiListFragment? {
		if (!isMultiPhotoTemplate) {
			return null
		}

		val fragment = childFragmentManager.findFragmentByTag(PhotoMultiListFragment.TAG)
		return if (fragment is PhotoMultiListFragment) fragment else null
	}

	/**
	 * context!! throws if the fragment is detached. The storage URI is notified so that registered
	 * observers reload, face finding is queued, and the current tab's arrow handling runs again
	 * under the new permission state.
	 */
	fun refreshAfterPermission() {
		val context = context!!
		mNoStoragePermissions = false
		context.contentResolver.notifyChange(PermissionHelper.storageUri, null)
		if (!UtilsCommon.isDead(this)) {
			FaceFinderService.enqueueDefault(context)
			tabWithArrow!!.onTabSelected(viewPager!!.currentItem)
		}

		if (client != null) {
			client!!.refreshAfterPermission()
		}
	}

	/**
	 * The helper's result is returned unchanged. The storage flag is recomputed after every
	 * request, whatever was asked for, so onResume can detect a grant that arrives later.
	 */
	fun requestPermissions(showRationale: Boolean, vararg permissions: String): Boolean {
		val result = permissionHelper.requestPermissions(arrayOf(*permissions), showRationale, permissionResultCallback)
		this.mNoStoragePermissions = !PermissionHelper.hasStoragePermission(requireContext())
		return result
	}

	fun requestStoragePermission(showRationale: Boolean): Boolean {
		return requestPermissions(showRationale, Manifest.permission.WRITE_EXTERNAL_STORAGE)
	}

	/**
	 * For multi templates, each model goes into the first free slot or is appended. Each placement
	 * logs an added event and records a PendingPhotoSelectedEvent keyed by the model's local
	 * identifier. When no slot is left, a toast is shown and the rest of the list is dropped. For
	 * single-photo templates, all arguments go to the client unchanged.
	 */
	fun addPhotos(list: List<CropNRotateModel>,
	              iws: String?,
	              view: ImageView?,
	              i: Int,
	              urlOrig: String?,
	              typeOrig: String?,
	              sizeOrig: String?) {

		if (isMultiPhotoTemplate) {
			val fragment = getMultiListFragment()
			if (fragment != null) {
				val size = list.size
				if (!UtilsCommon.isDead(fragment) && size > 0) {
					val context = fragment.context
					// countBefore decides two later actions: the help state refreshes when the
					// first photo arrives, and the pager mode updates only if the count changed.
					val countBefore = fragment.adapter!!.photoCount
					var added = 0
					while (added < size) {
						val model = list[added]
						val adapter = fragment.adapter!!
						var position = -1
						// Here the limit comes from the adapter's maxPhotos. For example, with a
						// maximum of 3, a count of 2 and a list of 2, the first model is placed
						// and the second triggers the toast.
						if (adapter.photoCount < adapter.maxPhotos) {
							// Appending is only correct when there are no holes, i.e. count equals
							// models.size. For example, with models [A, null, C], count is 2 against
							// a size of 3, so the new photo goes into index 1.
							val append = adapter.photoCount == adapter.models.size
							adapter.photoCount++
							if (append) {
								adapter.models.add(model)
								position = adapter.models.size - 1
							} else {
								// reuse the first slot freed by a deletion
								for (j in adapter.models.indices) {
									if (adapter.models[j] == null) {
										adapter.models[j] = model
										position = j
										break
									}
								}
							}
						}

						if (position == -1) {
							fragment.showMaxPhotosToast()
							break
						}

						val manager = AnalyticsWrapper.getAnalyticManager(context)
						val eventName = if (fragment.mIsPostprocessing)
							"postprocessing_photo_chooser_added"
						else
							"photo_chooser_added"
						val builder = EventParams.builder()
						builder.add("legacyId", AnalyticsEvent.toAnalyticsValue(fragment.template.legacyId))
						builder.add("position", Integer.toString(position))
						manager.sendEvent(eventName, builder.params, false)

						val localIdentifier = model.uriPair.getLocalIdentifier(context)
						val event = PhotoMultiListFragment.PendingPhotoSelectedEvent(iws,
								localIdentifier, i, urlOrig, typeOrig, sizeOrig)
						// A second add of the same image, with the same identifier, replaces the
						// earlier pending event.
						fragment.mPendingPhotoSelectedEvents!![localIdentifier] = event
						added++
					}

					if (added > 0) {
						// A single notifyDataSetChanged covers the whole batch.
						fragment.adapter!!.notifyDataSetChanged()
						fragment.onPhotosAdded()
						if (countBefore == 0) {
							fragment.updateHelpState()
						}
					}

					if (fragment.adapter!!.photoCount != countBefore) {
						fragment.updatePagerMode()
						val adapter = fragment.adapter
						val remaining = if (adapter != null) fragment.template.maxPhotos - adapter.photoCount else 0
						// When the list has just become full and auto-proceed is on,
						// ListFullRunnable is posted to the button's queue and runs after the
						// current main-thread work. If there is no button, nothing is posted.
						if (remaining == 0 && UtilsCommon.isAutoProceedEnabled(context)) {
							val fab = fragment.nextFab
							fab?.post(ListFullRunnable(fragment))
						}
					}
				}
			}
		} else if (client != null) {
			client!!.onPhotosSelected(list, iws, view, i, urlOrig, typeOrig, sizeOrig)
		}
	}

	fun getPhotoChooserViewModel(): PhotoChooserViewModel {
		// ViewModelProvider(this) scopes the view model to this fragment, so it returns the same
		// instance across configuration changes.
		return ViewModelProvider(this).get(PhotoChooserViewModel::class.java)
	}

	fun canLaunchPicker(): Boolean {
		// A full multi list refuses the launch through canAddPhoto(true) before the blocker is
		// tried.
		if (isMultiPhotoTemplate) {
			val fragment = getMultiListFragment()
			if (fragment != null) {
				if (!fragment.canAddPhoto(true)) {
					return false
				}
			}
		}

		// Picker launches are gated here. Each successful launch sets the blocker's blocked flag, and
		// onActivityResult clears it.
		if (!actionBlocker.tryAcquire()) {
			return false
		}

		return true
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	override fun onActivityResult(requestCode: Int, resultCode: Int, photoPickerIntent: Intent?) {
		Log.w(TAG, "onActivityResult request:$requestCode result:$resultCode")
		actionBlocker.blocked = false

		if (UtilsCommon.isDead(this)) {
			super.onActivityResult(requestCode, resultCode, photoPickerIntent)
			return
		}

		// The host must be a ToolbarActivity; this cast throws otherwise.
		val context = requireActivity() as ToolbarActivity

		when (requestCode) {
			REQUEST_CAMERA -> {
				if (resultCode != Activity.RESULT_OK) {
					return
				}

				try {
					if (mCameraFile == null) {
						Log.e(TAG, "camera file is null")
						return
					}

					onCameraPhotoTaken(Uri.fromFile(mCameraFile))
				} catch (ignored: Throwable) {
					ignored.printStackTrace()
				}
			}
			REQUEST_PHOTO, REQUEST_PHOTO_OPEN -> {
				if (resultCode != Activity.RESULT_OK || photoPickerIntent == null) {
					return
				}

				val uris: ArrayList<Uri>
				val clip = photoPickerIntent.clipData
				// Multi-pick results arrive in clipData, and a single pick arrives in data.
				if (clip != null && clip.itemCount > 0) {
					val count = clip.itemCount
					val maxPhotos = remainingPhotoCount
					// For example, with 2 slots remaining and 5 clip items, a toast is shown and
					// only the first 2 non-empty URIs are kept.
					if (count > maxPhotos) {
						Utils.showToast(context, R.string.photo_chooser_maximum_photos_achieved, ToastType.MESSAGE)
					}

					uris = ArrayList(count)
					// Persistable read permission is taken only for OPEN_DOCUMENT results.
					val cr = if (requestCode == REQUEST_PHOTO_OPEN) context.contentResolver else null
					var i = 0
					// The loop bound counts kept URIs, so empty items that are skipped do not use
					// up slots.
					while (i < count && uris.size < maxPhotos) {
						val photoUri = clip.getItemAt(i).uri
						if (UtilsCommon.isEmptyUri(photoUri)) {
							Log.e(TAG, "selected uri is empty")
						} else {
							if (cr != null) {
								try {
									cr.takePersistableUriPermission(photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
								} catch (ignored: Throwable) {
									AnalyticsUtils.reportException(ignored, context)
									ignored.printStackTrace()
								}
							}

							uris.add(photoUri)
						}

						i++
					}
				} else {
					uris = ArrayList(1)
					val photoUri = photoPickerIntent.data
					if (UtilsCommon.isEmptyUri(photoUri)) {
						Log.e(TAG, "selected uri is empty")
						return
					}

					if (requestCode == REQUEST_PHOTO_OPEN) {
						try {
							context.contentResolver.takePersistableUriPermission(photoUri!!, Intent.FLAG_GRANT_READ_URI_PERMISSION)
						} catch (ignored: Throwable) {
							ignored.printStackTrace()
						}
					}

					uris.add(photoUri!!)
				}

				// If every clip item was empty, nothing is processed.
				if (uris.isEmpty()) {
					return
				}

				onGalleryPhotosSelected(uris, null, 0)
				super.onActivityResult(requestCode, resultCode, photoPickerIntent)
			}
			else -> super.onActivityResult(requestCode, resultCode, photoPickerIntent)
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		return inflater.inflate(R.layout.fragment_photo_chooser_pager, container, false)
	}

	override fun onDestroy() {
		val picker = albumPicker
		if (picker != null) {
			val popup = picker.popupWindow
			if (popup != null && popup.isShowing) {
				// The dismiss listener is removed before dismissing, so it does not run during
				// teardown.
				picker.popupWindow.setOnDismissListener(null)
				picker.popupWindow.dismiss()
			}
			albumPicker = null
		}

		val context = requireContext()
		context.contentResolver.unregisterContentObserver(contentObserver)
		if (PermissionHelper.hasStoragePermission(context)) {
			// With storage permission, a face-finder run with no limit is scheduled that runs only
			// while charging and while the battery is not low. APPEND queues it behind any
			// existing work with the same unique name instead of replacing that work.
			val data = Data(mapOf("limit_faced_count" to Int.MAX_VALUE))
			Data.toByteArrayInternal(data)
			val builder = OneTimeWorkRequest.Builder(FaceFinderService.FaceFinderWorker::class.java)
			val constraintsBuilder = Constraints.Builder()
			constraintsBuilder.setRequiresCharging(true)
			constraintsBuilder.setRequiresBatteryNotLow(true)
			val constraints = constraintsBuilder.build()
			builder.setConstraints(constraints)
			builder.setInputData(data)
			val work = builder.addTag(FaceFinderService.FaceFinderWorker.TAG).build()
			WorkManager.getInstance(context).enqueueUniqueWork("vicman_face_finder_unique_work_id", ExistingWorkPolicy.APPEND, work)
		}

		super.onDestroy()
	}

	override fun onDestroyView() {
		// The observer registered in onViewCreated is removed, and the recent loader is destroyed
		// so the next view's initLoader creates a fresh one.
		super.onDestroyView()
		requireContext().contentResolver.unregisterContentObserver(contentObserver)
		LoaderManager.getInstance(this).destroyLoader(SINGLE_IMAGE_RECENT_LOADER_ID)
	}

	override fun onResume() {
		super.onResume()

		val context = requireContext()
		if (PermissionHelper.hasStoragePermission(context)) {
			// A flag that is still true while permission is now held means the grant arrived while
			// the fragment was away, so the refresh runs here.
			if (mNoStoragePermissions) {
				refreshAfterPermission()
			}

			// The recent-checker service starts on every resume that holds storage permission,
			// tagged with sessionId.
			val intent = Intent(context, CacheRecentCheckerService::class.java)
			intent.putExtra("session_id", sessionId)
			Utils.startServiceSafely(context, intent)
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)

		val picker = albumPicker
		// album_showing is read back in onViewCreated to reopen the popup; the saved state is also
		// passed to PhotoChooserPageAdapter there.
		if (picker != null && picker.popupWindow != null && picker.popupWindow.isShowing) {
			outState.putBoolean("album_showing", true)
		}

		val adapter = pageAdapter ?: return
		if (adapter.albumName != null) {
			outState.putString("album_name", adapter.albumName)
		}
	}

	override fun onStart() {
		super.onStart()

		val loaderManager = loaderManager
		val loader = loaderManager.getLoader<Any>(SINGLE_IMAGE_RECENT_LOADER_ID)
		// The recent loader is restarted only when it is missing or stopped; errors are printed
		// and otherwise ignored.
		if (loader == null || !loader.isStarted) {
			try {
				loaderManager.restartLoader(SINGLE_IMAGE_RECENT_LOADER_ID, null, this)
			} catch (e: Throwable) {
				e.printStackTrace()
			}
		}
	}

	/**
	 * Work proceeds in this order. Arguments are read and the web decision is made, then
	 * applyTemplateTabs runs. Next the tabs, pager and adapter are built and their listeners and
	 * the album picker are wired. After that, a pending pick is replayed, the upload callback is
	 * registered, storage permission is requested, and the observer is registered. Finally the
	 * multi list fragment is ensured and the recent loader is started.
	 */
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		val arguments = arguments
		if (arguments == null || UtilsCommon.isDead(this)) {
			return
		}

		val context = this.requireContext()
		showCameraButton = arguments.getBoolean(EXTRA_SHOW_CAMERA_BTN, true)
		// The code below dereferences mTemplate with !!, so the arguments must carry a template.
		mTemplate = arguments.getParcelable(TemplateModel.EXTRA)

		firstLaunch = savedInstanceState == null
		if (savedInstanceState == null) {
			mWebEnable = Settings.photoChooserWebEnable(context)
		}

		applyTemplateTabs()

		tabLayout = view.findViewById(R.id.tab_layout)
		// On narrow screens the extra web page makes the tabs scrollable.
		if (mWebEnable && Utils.isNarrowScreen(context)) {
			tabLayout!!.tabMode = TabLayout.MODE_SCROLLABLE
		}

		if (DollActivity.isDollTemplate(mTemplate)) {
			val toolbarColor: Int?
			val toolbarTintColor: Int?
			val fragmentActivity = activity
			if (fragmentActivity is ToolbarActivity) {
				val theme = fragmentActivity.theme
				toolbarColor = theme?.toolbarColor
			} else {
				toolbarColor = null
			}

			if (fragmentActivity is ToolbarActivity) {
				val theme = fragmentActivity.theme
				toolbarTintColor = theme?.toolbarTintColor
			} else {
				toolbarTintColor = null
			}

			if (toolbarColor != null && toolbarTintColor != null) {
				this.toolbarColor = toolbarColor
				this.toolbarTintColor = toolbarTintColor
				tabLayout!!.setBackgroundColor(toolbarColor)
			}
		}

		// Outside the doll branch, toolbarTintColor refers to the field, which is null unless the
		// branch above set it.
		tabWithArrow = TabWithArrow(tabLayout!!, 0, toolbarTintColor)
		viewPager = view.findViewById(R.id.tab_pager)
		if (UtilsCommon.isLandscape(context)) {
			// In landscape the pager height is the item spacing plus 2 dp. PagerLayoutRunnable
			// receives the same params after 1000 ms.
			val height = PhotoChooserImageFragment.computeItemSpacing(viewPager!!) + UtilsCommon.dpToPx(2)
			val params = viewPager!!.layoutParams
			params.height = height
			viewPager!!.layoutParams = params
			viewPager!!.postDelayed(PagerLayoutRunnable(this, params), 1000)
		}

		pageAdapter = PhotoChooserPageAdapter(
				context, childFragmentManager,
				mTemplate, mWebEnable, savedInstanceState,
				mTab, mTemplate!!.getWebTabSearchQuery())

		viewPager!!.adapter = pageAdapter

		// Give the TabLayout the ViewPager
		viewPager!!.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout!!))
		tabLayout!!.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(viewPager!!))
		tabLayout!!.setScrollPosition(viewPager!!.currentItem, 0f, true)

		tabWithArrow!!.updateTabViews()
		tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
			// lastPosition starts at -1, so the first selection neither clears the list's checks
			// nor needs a previous page.
			private var lastPosition = -1

			override fun onTabReselected(tab: TabLayout.Tab) {
				if (UtilsCommon.isDead(this@PhotoChooserPagerFragment)) {
					return
				}

				val position = tab.position
				// Reselecting tab 0 opens the album picker.
				if (position == 0) {
					toggleAlbumPicker(this@PhotoChooserPagerFragment)
				}
			}

			override fun onTabSelected(tab: TabLayout.Tab) {
				if (UtilsCommon.isDead(this@PhotoChooserPagerFragment)) {
					return
				}

				val position = tab.position
				val arrow = tabWithArrow!!
				// The arrow is treated as active only on its own tab (arrow.position) while storage
				// permission is held; -1 never matches. No animation plays on first launch.
				arrow.animateArrow(
						(if (mNoStoragePermissions) -1 else position) == arrow.position, !firstLaunch)
				// Moving to a different tab resets the PhotoChooser pages' selections but keeps
				// the multi list's checks.
				if (lastPosition != -1 && lastPosition != position) {
					clearSelection(PhotoMultiListFragment::class.java)
				}

				if (lastPosition != position) {
					if (!firstLaunch) {
						AnalyticsEvent.logPhotoChooserSourceSelected(requireContext(), pageAdapter!!.getTabTag(position))
					}
				}

				lastPosition = position
				if (pageAdapter != null) {
					// The page at the new position gets onPageSelected2. The previous listener,
					// compared by identity, gets onPageDeselected first if it is a different
					// object.
					val fragment = pageAdapter!!.fragments[position]
					if (fragment is MainTabsFragment.OnPageSelectedListener) {
						val currentListener = pageSelectedListener
						if (currentListener != null && currentListener !== fragment) {
							currentListener.onPageDeselected()
						}

						val listener = fragment as MainTabsFragment.OnPageSelectedListener
						listener.onPageSelected2()
						pageSelectedListener = listener
					}
				}
			}

			override fun onTabUnselected(tab: TabLayout.Tab) {}
		})

		pageAdapter!!.listener = object : PhotoChooserPageAdapter.OnInstantiateListener {
			override fun onInstantiate(position: Int) {}
		}
		albumPicker = AlbumPicker(this, tabLayout!!, object : AlbumPicker.Callback {
			// The Google Photos entry opens that app's own picker.
			override fun onGooglePhotosAlbumClick() {
				if (UtilsCommon.isDead(this@PhotoChooserPagerFragment)) {
					return
				}
				selectImage2("com.google.android.apps.photos")
			}

			// A different album rebuilds the album page (af is set only while
			// notifyDataSetChanged runs) and renames its tab.
			override fun onAlbumSelected(albumName: String?, photosCount: Int) {
				if (UtilsCommon.isDead(this@PhotoChooserPagerFragment)) {
					return
				}
				val adapter = pageAdapter ?: return
				// Choosing the album already shown does nothing.
				if (TextUtils.equals(adapter.albumName, albumName)) {
					return
				}
				adapter.albumName = albumName
				adapter.af = true
				adapter.notifyDataSetChanged()
				adapter.af = false
				refreshTabs()
			}

			override fun onShowingChanged(opened: Boolean) {
				if (UtilsCommon.isDead(this@PhotoChooserPagerFragment)) {
					return
				}

				val arrowView = tabWithArrow!!.arrowView
				if (arrowView != null) {
					// The arrow turns to 180 degrees while the popup is open and back to 0 when it
					// closes, over 200 ms.
					arrowView.animate()
							.rotation(if (opened) 180f else 0f)
							.setDuration(200)
							.start()
				}
			}
		})

		// A popup that was open before recreation is reopened. The runnable is stored both as
		// pendingShowRunnable and as the album adapter's loaded callback. The once flag makes only
		// the first of those calls toggle the picker, 500 ms later.
		if (savedInstanceState != null && savedInstanceState.getBoolean("album_showing")) {
			val picker = albumPicker!!
			val showRunnable = object : Runnable {
				var once = true
				override fun run() {
					if (!once) {
						return
					}

					once = false
					tabLayout!!.postDelayed({
						if (UtilsCommon.isDead(this@PhotoChooserPagerFragment)) {
							return@postDelayed
						}

						toggleAlbumPicker(this@PhotoChooserPagerFragment)
					}, 500)
				}
			}
			picker.pendingShowRunnable = showRunnable
			val albumAdapter = picker.adapter
			if (albumAdapter != null) {
				albumAdapter.onLoadedRunnable = showRunnable
			}
		}

		if (!UtilsCommon.isEmptyList(mPendingSelectedUris)
				&& !TextUtils.isEmpty(mPendingSelectedSource)) {
			// A camera pick replays only its first URI. Gallery replays all of them. Web replays
			// them with the saved iws and celebrity.
			if ("camera" == mPendingSelectedSource) {
				onCameraPhotoTaken(mPendingSelectedUris!![0])
			} else if ("gallery" == mPendingSelectedSource) {
				onGalleryPhotosSelected(mPendingSelectedUris!!, null, 0)
			} else if ("web" == mPendingSelectedSource) {
				onWebPhotoSelected(mPendingSelectedUris!!, null, mPendingSelectedIws, 0,
				                   null, mPendingSelectedCelebrity)
			}
		}

		// Registered on the activity. On success, the images' pairs are submitted for background
		// upload and the models are then added with source "web".
		WaitCacheNUploadDialogFragment.setCallback(
				requireActivity(),
				object : WaitCacheNUploadDialogFragment.Callback {
					override fun onSuccess(waitImages: ArrayList<CropNRotateModel>) {
						if (UtilsCommon.isDead(this@PhotoChooserPagerFragment)) {
							return
						}

						val pairs = ArrayList<ImageUriPair?>(waitImages.size)
						for (model in waitImages) {
							pairs.add(model.uriPair)
						}

						val sessionId = sessionId
						CacheAndUpload.submitPairs(context, sessionId, pairs, false, AnalyticsInfo.create(
								mTemplate,
								AnalyticsEvent.ProcessingType.getProcessingType(
										context,
										mTemplate!!)),
						                           AnalyticsEvent.ProcessingStage.UploadBg_1)
						addPhotos(waitImages, "web",
						          null, 0, null, null, null)
					}

					override fun handleBack(): Boolean {
						return false
					}

					override fun handleError(e: Throwable): Boolean {
						return false
					}
				})

		// The request is made without a rationale, and face finding is queued only when it returns
		// true.
		if (client != null && client!!.needsStoragePermission()) {
			if (requestStoragePermission(false)) {
				FaceFinderService.enqueueDefault(context)
			}
		}

		// notifyForDescendants is true, so changes under any item URI also reach the observer.
		context.contentResolver
				.registerContentObserver(UtilsCommon.getImagesContentUri(), true, contentObserver)
		val fragmentManager: FragmentManager = childFragmentManager
		// The list fragment is replaced when it is absent or built for another template. Its id
		// comes from the list's template, then from its arguments, and otherwise is -1. For
		// example, a restored list with id 7 under mTemplate id 7 is kept, while a missing list
		// leaves templateId null, which differs from any id.
		if (isMultiPhotoTemplate) {
			val listFragment = fragmentManager.findFragmentByTag(PhotoMultiListFragment.TAG)
			var templateId: Long? = null
			if (listFragment is PhotoMultiListFragment) {
				val fragment = listFragment as PhotoMultiListFragment
				if (fragment.template != null) {
					templateId = fragment.template.id
				} else {
					val arguments = fragment.arguments
					if (arguments != null) {
						// The class loader is set so the Bundle can unparcel TemplateModel.
						arguments.classLoader = TemplateModel::class.java.classLoader
						val model = arguments.getParcelable<TemplateModel>(TemplateModel.EXTRA)
						templateId = model?.id ?: -1
					} else {
						templateId = -1
					}
				}
			}

			if (templateId != mTemplate!!.id) {
				val transaction = fragmentManager.beginTransaction()
				// The new list receives the models that newInstance put in this fragment's
				// arguments.
				val models = Utils.getParcelableArrayFromBundle(arguments, CropNRotateModel.TAG, Array<CropNRotateModel>::class.java)
				val listFragmentNew = PhotoMultiListFragment()
				val listArguments = Bundle()
				listArguments.putParcelable(TemplateModel.EXTRA, mTemplate)
				listArguments.putParcelableArray(CropNRotateModel.TAG, models)
				listFragmentNew.arguments = listArguments
				transaction.replace(R.id.new_photo_chooser_multi_content, listFragmentNew, PhotoMultiListFragment.TAG)
				transaction.commit()
			}
		}

		// initLoader reuses an existing loader with this id; its results arrive in onLoadFinished.
		LoaderManager.getInstance(this).initLoader(SINGLE_IMAGE_RECENT_LOADER_ID, null, this)
	}

	//region Launcher pickers callbacks

	fun onCameraPhotoTaken(uri: Uri) {
		if (UtilsCommon.isDead(this)) {
			return
		}

		// The pick is recorded before processing starts, so a recreated fragment can replay it
		// from saved state.
		setPendingSelection(listOf(uri), "camera")
		AsyncPhotoChooseProcessor.processPhotoForFragment(this, uri, false,
		                                                  PhotoChooseCallback(this))
	}

	/**
	 * Two things start at once. GalleryUploadTask runs on the fragment's lifecycle with
	 * GallerySelectionCallback, and the non-empty URIs are submitted to CacheAndUpload, with the
	 * multi-template flag.
	 */
	fun onGalleryPhotosSelected(uris: List<Uri>,
	                            view: ImageView?,
	                            viewId: Int) {
		if (UtilsCommon.isDead(this)) {
			return
		}

		setPendingSelection(uris, "gallery")
		val pairs = ArrayList<kotlin.Pair<Uri, Any?>>(uris.size)
		for (uri in uris) {
			pairs.add(kotlin.Pair(uri, null))
		}

		val context = requireContext()

		KtUtils.executeAsyncOnLifecycle(
				"ImageSelectedFromGallery", this,
				GalleryUploadTask(pairs, context),
				GallerySelectionCallback(this, view, viewId))

		// Empty URIs are filtered out only for the upload submission; the async task receives
		// every URI.
		val filteredUris = ArrayList<ImageUriPair?>(uris.size)
		for (uri in uris) {
			if (UtilsCommon.isEmptyUri(uri)) {
				continue
			}

			filteredUris.add(ImageUriPair(uri, null, null, null))
		}

		val sessionId = sessionId
		CacheAndUpload.submitPairs(context, sessionId, filteredUris, isMultiPhotoTemplate, AnalyticsInfo.create(
				mTemplate,
				AnalyticsEvent.ProcessingType.getProcessingType(
						context,
						mTemplate!!)),
		                           AnalyticsEvent.ProcessingStage.UploadBg_1)
	}

	/**
	 * Unlike the other sources, a recent pick records no pending selection, so it is not replayed
	 * after recreation.
	 */
	fun onRecentPhotoSelected(name: String?,
	                          nameSize: Size?,
	                          nameSizeUri: String?,
	                          width: String?,
	                          size: Size?,
	                          nameSizeUriLossless: String?,
	                          view: ImageView?,
	                          viewId: Int,
	                          url: String?) {
		if (UtilsCommon.isDead(this)) {
			return
		}

		KtUtils.executeAsyncOnLifecycle(
				"ImageSelectedFromRecent", this,
				RecentSelectionTask(this, nameSizeUri, name, nameSizeUriLossless, nameSize, width, size, url),
				RecentSelectionCallback(this, width, view, viewId))
	}

	@SuppressLint("StaticFieldLeak")
	fun onWebPhotoSelected(uris: List<Uri>,
	                       view: ImageView?,
	                       iws: String?,
	                       viewId: Int,
	                       imageId: String?,
	                       celebrityName: String?) {
		if (UtilsCommon.isDead(this)) {
			return
		}

		// The iws and celebrity are stored too, so onViewCreated can replay the web pick
		// completely.
		setPendingSelection(uris, "web")

		mPendingSelectedIws = iws
		mPendingSelectedCelebrity = celebrityName

		val context = requireContext()
		KtUtils.executeAsyncOnLifecycle(
				"ImageSelectedFromWeb", this,
				WebSelectionTask(context, uris, iws, celebrityName),
				WebSelectionCallback(this, context, view, viewId, imageId, iws))
	}

	//endregion

	override
	fun onCreateLoader(id: Int, args: Bundle?): Loader<RecentSummaryLoader.Data> {
		// The same loader type is returned for any id; onLoadFinished ignores results from other
		// ids.
		return RecentSummaryLoader(requireContext())
	}

	override
	fun onLoadFinished(loader: Loader<RecentSummaryLoader.Data>, data: RecentSummaryLoader.Data?) {
		if (UtilsCommon.isDead(this) || data == null
				|| SINGLE_IMAGE_RECENT_LOADER_ID != loader.id) {
			return
		}

		try {
			// Tab selection is posted to the pager's queue and runs after the current main-thread
			// work.
			viewPager!!.post(object : Runnable {
				override fun run() {
					if (UtilsCommon.isDead(this@PhotoChooserPagerFragment)) {
						return
					}

					// Null fields count as false, so hideWeb is true unless hasUndetectedFaces is
					// true.
					val hideWeb = !(if (data.hasUndetectedFaces != null) data.hasUndetectedFaces else false)
					val isFaceDetection = if (data.hasHiddenItems != null) data.hasHiddenItems else false
					doDefaultTabSelect(hideWeb, isFaceDetection)
				}
			})

			val listFragment = getMultiListFragment()
			// The multi list receives the recent items directly, without posting.
			listFragment?.onRecentItemsLoaded(data.items)
		} catch (e: Throwable) {
			e.printStackTrace()
		}
	}

	/**
	 * True only when web is enabled and the fragment is alive, and then only if the template makes
	 * IWS the default tab or Settings forces the default tab for mTab.
	 */
	val isWebTabActive: Boolean
		get() {
			val status = mWebEnable && !UtilsCommon.isDead(this)
			return (status
					&& (mTemplate!!.isIWSTabDefault
					|| Settings.isForcingDefaultTab(requireContext(), mTab)))
		}

	/**
	 * hideWeb sets recentHidden, and the pages are rebuilt, with hidingRecent raised only during
	 * the rebuild, when that value changes. Tabs are rebuilt when their count differs from the
	 * page count minus one for a hidden page.
	 */
	private fun doDefaultTabSelect(hideWeb: Boolean, isFaceDetection: Boolean) {
		if (UtilsCommon.isDead(this)) {
			return
		}

		val adapter = pageAdapter!!
		if (adapter.recentHidden != hideWeb) {
			adapter.recentHidden = hideWeb
			adapter.hidingRecent = true
			adapter.notifyDataSetChanged()
			adapter.hidingRecent = false
		}

		if (toolbarTintColor != null) {
			tabLayout!!.setSelectedTabIndicatorColor(toolbarTintColor!!)
		}

		var count = pageAdapter!!.count
		if (hideWeb) {
			--count
		}

		if (tabLayout!!.tabCount != count) {
			refreshTabs()
			tabWithArrow!!.updateTabViews()
		}

		// The start page is chosen as follows. Page 2 is used when the web tab is active. For the
		// face-detection template with the id compared below, the page stays at 1. Otherwise, with
		// hideWeb set, the page is 1 for face-detection templates and 0 for the rest. Without
		// hideWeb, a non-face-detection template, or a true isFaceDetection, gives 3 when web is
		// enabled and 2 otherwise. Example: a plain template, nothing hidden, web enabled gives 3.
		var index = 1
		if (isWebTabActive) {
			index = 2
		} else if (!(isFaceDetectionTemplate && mTemplate!!.id == 900000003L)) {
			if (hideWeb) {
				index = if (isFaceDetectionTemplate) 1 else 0
			} else if (!isFaceDetectionTemplate || isFaceDetection) {
				index = if (mWebEnable) 3 else 2
			}
		}

		// The pager jumps on the first launch. Later it jumps only when the current page is the
		// recent page that has just been hidden.
		if (firstLaunch
				&& viewPager!!.currentItem != index) {
			viewPager!!.setCurrentItem(index, false)
		} else if (hideWeb && viewPager!!.currentItem == pageAdapter!!.getRecentPosition()) {
			viewPager!!.setCurrentItem(index, false)
		}

		// After 100 ms, pages above 1 have their tab selected explicitly; pages 0 and 1 are left
		// as they are.
		viewPager!!.postDelayed({
			if (UtilsCommon.isDead(this)) {
				return@postDelayed
			}

			val current = viewPager!!.currentItem
			if (current > 1) {
				val tab = tabLayout!!.getTabAt(current)
				tab?.select()
			}
		}, 100)

		// The first-launch source is logged for the chosen index. Clearing firstLaunch then
		// enables tab analytics, the arrow animation and the web-tab jump in applyTemplateTabs.
		if (firstLaunch) {
			AnalyticsEvent.logPhotoChooserSourceSelected(requireContext(), pageAdapter!!.getTabTag(index))
		}

		firstLaunch = false
	}

	override fun onLoaderReset(loader: Loader<RecentSummaryLoader.Data>) {}

	/**
	 * Does the same as the callback registered in onViewCreated, but passes view, viewId and
	 * urlOrig to addPhotos, with this class's iws in the typeOrig argument and the source fixed to
	 * "web".
	 */
	class WebUploadCallback(private val fragment: PhotoChooserPagerFragment,
	                        private val context: Context,
	                        private val view: ImageView?,
	                        private val viewId: Int,
	                        private val urlOrig: String?,
	                        private val iws: String?) : WaitCacheNUploadDialogFragment.Callback {
		override fun handleBack(): Boolean {
			return false
		}

		override fun handleError(e: Throwable): Boolean {
			return false
		}

		override fun onSuccess(waitImages: ArrayList<CropNRotateModel>) {
			if (UtilsCommon.isDead(fragment)) {
				return
			}

			val pairs = ArrayList<ImageUriPair?>(waitImages.size)
			for (model in waitImages) {
				pairs.add(model.uriPair)
			}

			val sessionId = fragment.sessionId
			val template = fragment.mTemplate
			CacheAndUpload.submitPairs(context, sessionId, pairs, false, AnalyticsInfo.create(
					template,
					AnalyticsEvent.ProcessingType.getProcessingType(
							context,
							template!!)),
			                           AnalyticsEvent.ProcessingStage.UploadBg_1)
			fragment.addPhotos(waitImages, "web", view, viewId, urlOrig, iws, null)
		}
	}

	/**
	 * The host's side of this fragment. It supplies the toolbar for the action mode and the
	 * session id used for uploads and the recent checker, says whether storage permission is
	 * requested at view creation, and receives single-template photos through
	 * PhotoChooserListener.
	 */
	interface PhotoChooserClient : PhotoChooserListener {
		fun getToolbar(): Toolbar?
		fun needsStoragePermission(): Boolean
		fun getSessionId(): Double
		fun refreshAfterPermission() = onPageChanged()

		/** NewPhotoChooserActivity's names for refreshAfterPermission and getSessionId. */
		fun onPageChanged() {}
		fun getPreviewScale(): Double = getSessionId()
	}

	interface PhotoChooserListener {
		/**
		 * addPhotos calls this with its own arguments unchanged for templates that are not
		 * multi-photo.
		 */
		fun onPhotosSelected(uriList: List<@JvmSuppressWildcards CropNRotateModel>,
		                     source: String?,
		                     view: ImageView?,
		                     viewId: Int,
		                     urlOrig: String?,
		                     typeOrig: String?,
		                     sizeOrig: String?)

		fun onPhotosSelectedWithTransition(uriList: List<@JvmSuppressWildcards CropNRotateModel>, vararg extras: Pair<View, String>)
	}

	companion object {
		@JvmField
		val TAG: String = UtilsCommon.getTag(PhotoChooserPagerFragment::class.java.simpleName)

		/**
		 * The request codes must be distinct because onActivityResult routes on them;
		 * REQUEST_PHOTO_OPEN also marks results that need persistable permission.
		 */
		private const val REQUEST_CAMERA = 1001
		private const val REQUEST_PHOTO_OPEN = 1005

		private const val REQUEST_PHOTO = 1003

		/**
		 * Shared by initLoader, restartLoader, destroyLoader and the id check in onLoadFinished.
		 */
		const val SINGLE_IMAGE_RECENT_LOADER_ID = 84639

		const val EXTRA_SHOW_CAMERA_BTN = "show_camera_btn"

		@JvmStatic
		fun toggleAlbumPicker(fragment: PhotoChooserPagerFragment): Boolean {
			if (!UtilsCommon.isDead(fragment) && fragment.albumPicker != null && fragment.viewPager != null && !fragment.mNoStoragePermissions) {
				val picker = fragment.albumPicker!!
				val popup = picker.popupWindow
				if (popup != null && !popup.isShowing) {
					val albumAdapter = picker.adapter
					if (albumAdapter != null && picker.recyclerView != null) {
						if (albumAdapter.itemCount == 0) {
							Utils.showToast(picker.fragment.requireContext(), R.string.photo_chooser_album_empty, ToastType.TIP)
						} else {
							// The list scrolls to the top before the popup drops down under its
							// anchor. The callback then turns the arrow.
							picker.recyclerView.scrollToPosition(0)
							picker.popupWindow.showAsDropDown(picker.anchorView)
							picker.callback.onShowingChanged(true)
						}
					}
				}
				return true
			}
			return false
		}

		@JvmStatic
		fun newInstance(model: TemplateModel?,
		                models: Array<CropNRotateModel>?,
		                client: PhotoChooserClient?,
		                showCameraButton: Boolean): PhotoChooserPagerFragment {
			// The client is stored on the instance, while the template, models and camera flag go
			// into the arguments and survive recreation.
			val fragment = PhotoChooserPagerFragment()
			fragment.client = client
			val bundle = Bundle()
			bundle.putBoolean(EXTRA_SHOW_CAMERA_BTN, showCameraButton)
			bundle.putParcelable(TemplateModel.EXTRA, model)
			bundle.putParcelableArray(CropNRotateModel.TAG, models)
			fragment.arguments = bundle
			return fragment
		}
	}
}
