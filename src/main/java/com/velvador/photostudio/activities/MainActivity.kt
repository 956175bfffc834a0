/*
 * Main screen that hosts the tab pager fragment tagged "MainPage" and sets up toolbar, bottom
 * navigation and drawer for the chosen tab. Launch intents built by the companion carry content_id
 * and category_selected_from extras, which onCreate and onNewIntent turn into mTabId and selectTab
 * calls. A launch-time web banner is coordinated through ShowOnLaunchReasonCallback and request
 * code 382. The banner phase always ends in onWebBannerClosed, which shows the resubscribe or dump
 * dialogs, unlocks the drawer and releases pendingAction. mLoadingState, mWebBannerStopped and
 * launchReasonCallback carry that flow across onStart, updateLoadingState and onActivityResult.
 */
package com.velvador.photostudio.activities

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.impl.WorkManagerImpl
import com.facebook.applinks.AppLinkData
import com.facebook.internal.Utility
import com.facebook.internal.Validate
import com.velvador.photostudio.utils.AppHelpers
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.appbar.AppBarLayout
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.velvador.analytics.vmanalytics.EventParams
import com.velvador.photostudio.PhotoLab
import com.velvador.photostudio.activities.deeplink.DeepLinksActivity
import com.velvador.photostudio.activities.portrait.MainActivityTablet
import com.velvador.photostudio.client.Profile
import com.velvador.photostudio.client.UserToken
import com.velvador.photostudio.controls.BottomNavigationView
import com.velvador.photostudio.fragments.DumpUserPhotosDialogFragment
import com.velvador.photostudio.fragments.FeedFragment
import com.velvador.photostudio.fragments.InstagramMigrateDialogFragment
import com.velvador.photostudio.fragments.MainTabsFragment
import com.velvador.photostudio.fragments.ResubscribeDialogFragment
import com.velvador.photostudio.fragments.SearchFragment
import com.velvador.photostudio.models.Tab
import com.velvador.photostudio.models.ToolbarTheme
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.models.config.ShowOnLaunchReason
import com.velvador.photostudio.services.InternalCameraFileCleanerService
import com.velvador.photostudio.sync.SyncConfigWorker
import com.velvador.photostudio.utils.AppVersionChecker
import com.velvador.photostudio.utils.ShowOnLaunchReasonCallback
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper
import com.velvador.photostudio.utils.network.NetworkTracer
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.UtilsCommon
import com.velvador.stickers.utils.toast.ToastCompat
import icepick.State
import unnamed.MainActivityBackPressedListener
import java.util.concurrent.TimeUnit

open class MainActivity : MainBaseActivity() {
    companion object {
        val TAG = UtilsCommon.getTag(MainActivity::class.java.simpleName)

        /**
         * Chooses MainActivity when the device should hold portrait and MainActivityTablet
         * otherwise; onCreate applies the same test to move a launch that reached the wrong class.
         */
        @JvmStatic
        fun createMainIntent(context: Context): Intent {
            val intent = Intent(
                context,
                if (Utils.shouldHoldPortrait(context)) MainActivity::class.java else MainActivityTablet::class.java
            )
            intent.action = Intent.ACTION_MAIN
            intent.addCategory(Intent.CATEGORY_LAUNCHER)
            // Assigning flags replaces any others with FLAG_ACTIVITY_NEW_TASK alone, which lets
            // the intent be started from a non-activity context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            return intent
        }

        /**
         * content_id picks the tab, and category_selected_from holds the enum ordinal of from, or
         * -1 when from is null. Both are read back by onCreate and onNewIntent. Example: a from
         * with ordinal 2 is stored as 2 and mapped back through values()[2].
         */
        @JvmStatic
        fun createContentIntent(
            context: Context,
            tabId: Int,
            tabType: FeedFragment.FeedType?,
            from: AnalyticsEvent.CategorySelectedFrom?
        ): Intent {
            val intent = createMainIntent(context)
            intent.putExtra("content_id", tabId)
            intent.putExtra("category_selected_from", from?.ordinal ?: -1)
            if (tabType != null) {
                intent.putExtra("feed_type", tabType.ordinal)
            }
            return intent
        }

        @JvmStatic
        fun createTabIntent(
            context: Context,
            tabId: Int,
            from: AnalyticsEvent.CategorySelectedFrom?
        ): Intent {
            return createContentIntent(context, tabId, null, from)
        }

        /**
         * Process-wide value: onCreate sets it once, to the identity hash of the first instance
         * created without saved state, and later instances leave it unchanged.
         */
        @JvmStatic
        var instanceId: Int? = null
    }

    /**
     * Non-null only when the launch or newest intent carried content_id; onLoadingHidden then
     * keeps that tab instead of moving to the default tab.
     */
    @State
    var mIntentContentId: Int? = null
    var categorySelectedFrom: AnalyticsEvent.CategorySelectedFrom? = null

    @State
    var mTabId: Int = 0
    /**
     * Set true when a navigation item is chosen and reset to false at the end of each onStart;
     * onPostCreate checks it after a restore.
     */
    @State
    var mIsDrawerClosed: Boolean = false
    /**
     * Last value given to updateLoadingState. onStart uses it to choose between locking the drawer
     * and querying whether to show the launch banner.
     */
    @State
    var mLoadingState: Boolean = false
    @JvmField
    var currentTab: Tab? = null
    var bottomNavigation: BottomNavigationView? = null
    var bottomNavigationContainer: View? = null
    /**
     * Navigation bar color taken in onCreate, used by applyTheme when the theme has no
     * tabBarBackground.
     */
    var defaultTabBarBackground = 0

    /**
     * Kept in step by the app bar offset listener (offset 0 means expanded), by setAppBarExpanded
     * and by setupTab.
     */
    @State
    var mIsToolbarExpanded: Boolean = true
    var nestedBackListener: BaseActivity.OnBackPressedListener? = null

    /**
     * Set true only in onWebBannerClosed, and back to false when onStart or its callback finds
     * loading in progress. While it is false, runIfBannerStopped holds back pendingAction.
     */
    @State
    var mWebBannerStopped: Boolean = false

    var toast: ToastCompat? = null
    /**
     * Cancels and drops the toast unless the activity is finishing or destroyed; onPause does the
     * same without that check.
     */
    val cancelToastRunnable = Runnable {
        if (!UtilsCommon.isFinishingOrDestroyed(this)) {
            toast?.cancel()
            toast = null
        }
    }

    /**
     * Action held until the banner phase ends. It runs at most once, because callers clear it only
     * when runIfBannerStopped reports that it ran.
     */
    var pendingAction: Runnable? = null

    /**
     * True only while onStart runs, so an updateLoadingState call made during onStart does not
     * start its own launch-reason query; onStart handles that case itself.
     */
    var isStarting = false
    /**
     * The single outstanding launch-reason query. Each callback compares itself with this field
     * and ignores its result once replaced or cleared, so only the latest query acts.
     */
    var launchReasonCallback: ShowOnLaunchReasonCallback? = null
    var animator: ValueAnimator? = null

    override val baseLayoutRes: Int
        get() = -1

    override val contentContainerLayoutRes: Int
        get() = R.layout.main_content_container

    /**
     * Runs when loading ends. It switches to the default tab from Settings unless an intent named
     * a tab or that tab is already shown. Example: default 3, mTabId 0, no intent tab gives
     * selectTab(3).
     */
    override fun onLoadingHidden() {
        if (mIntentContentId != null) {
            return
        }

        val startTab = Settings.getDefaultTab(applicationContext)
        if (mTabId == startTab) {
            return
        }

        selectTab(startTab)
    }

    /**
     * Hides the search fragment's keyboard when the sidebar opens, unless the activity is going
     * away.
     */
    override fun trackSidebarOpen(type: AnalyticsEvent.SidebarActionType?) {
        super.trackSidebarOpen(type)
        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return
        }

        val manager = supportFragmentManager
        val fragment = manager.findFragmentByTag(SearchFragment.TAG)
        if (fragment is SearchFragment) {
            fragment.hideKeyboard()
        }
    }

    override fun refreshNavigationHeader() {
        super.refreshNavigationHeader()
        refreshToolbar()
    }

    override fun updateLoadingState(isLoading: Boolean) {
        // Read before super changes the view, so this is the old fullscreen-loading state.
        val currentFullScreenLoading = (fullscreenLoading?.visibility == View.VISIBLE)
        super.updateLoadingState(isLoading)
        mLoadingState = isLoading

        // Starts a query only when loading switches from shown to hidden, outside onStart, and
        // with no query pending. Example: old visible (true) and isLoading false gives true !=
        // false, so the query starts; old hidden and isLoading false starts nothing.
        if (!isStarting && launchReasonCallback == null
            && !isLoading && currentFullScreenLoading != isLoading
        ) {
            val callback: ShowOnLaunchReasonCallback =
                object : ShowOnLaunchReasonCallback {
                    override fun onResult(reason: ShowOnLaunchReason) {
                        if (UtilsCommon.isFinishingOrDestroyed(this@MainActivity)
                            || launchReasonCallback != this
                        ) {
                            return
                        }
                        launchReasonCallback = null

                        // A reason other than NO opens the banner with request 382, whose result
                        // comes back through onActivityResult to onWebBannerClosed; otherwise the
                        // banner phase ends at once.
                        if (reason != null && reason != ShowOnLaunchReason.NO) {
                            WebBannerActivity.startOnLaunchForResult(
                                this@MainActivity,
                                382,
                                reason
                            )
                        } else {
                            onWebBannerClosed()
                        }
                    }
                }
            launchReasonCallback = callback
            ShowOnLaunchReasonCallback.canOnLaunchStartAsync(this, true, callback)
        }

        if (isLoading) {
            val toolbar = getToolbar()
            toolbar?.clearAnimation()
        }
    }

    /**
     * Needs the bottom navigation views found in onCreate and returns early before then. With only
     * one item, the bar is hidden.
     */
    override fun applyTheme(theme: ToolbarTheme?) {
        super.applyTheme(theme)
        val localBottomNavigation = bottomNavigation
        val localBottomNavigationContainer = bottomNavigationContainer
        if (localBottomNavigation == null || localBottomNavigationContainer == null) {
            return
        }
        // The theme's tabBarBackground is used when present; otherwise the default color from
        // onCreate is used, for both the bar and its container.
        val backColor = if (theme != null && theme.tabBarBackground != null)
            theme.tabBarBackground!!
        else
            defaultTabBarBackground
        localBottomNavigation.setTheme(theme, backColor)
        localBottomNavigationContainer.setBackgroundColor(backColor)
        if (localBottomNavigation.itemsCount == 1) {
            updateBottomNavVisibility(false)
        }
    }

    /**
     * Records the requested state so onSaveInstanceState and setupTab see it.
     */
    override fun setAppBarExpanded(expanded: Boolean, force: Boolean) {
        super.setAppBarExpanded(expanded, force)
        mIsToolbarExpanded = expanded
    }

    override fun checkAppVersion() {
        AppVersionChecker.redirectIfBlocked(this)
    }

    override fun getMainActivityIntent(): Intent? {
        return null
    }

    override fun getBackPressedListener(): BaseActivity.OnBackPressedListener? {
        // The listener lives in nestedBackListener and is set through setBackPressedListener
        // below.
        return nestedBackListener
    }

    /**
     * Each call installs a new DrawerArrowDrawable tinted with resolvedIconColor and a click
     * listener bound to it; setupTab later animates that drawable's progress back to 0.
     */
    override fun updateTitle() {
        val localNavButton = navigationButton
        if (localNavButton != null) {
            val drawable = DrawerArrowDrawable(this)
            drawable.color = resolvedIconColor
            localNavButton.setImageDrawable(drawable)
            localNavButton.setOnClickListener(ToolbarClickListener(this, drawable))
            if (localNavButton.visibility != View.VISIBLE) {
                localNavButton.visibility = View.VISIBLE
            }
        }

        val localDrawerWrapper = drawerWrapper
        if (localDrawerWrapper != null) {
            val toggle = localDrawerWrapper.toggle
            if (toggle != null) {
                toggle.setHomeAsUpIndicator(R.drawable.ic_menu)
            }
        }
    }

    override fun getCurrentTab(): Tab? {
        return currentTab
    }

    override fun isExternalEntryPoint(): Boolean = true

    /**
     * Calls the inherited checkAppVersion, not this class's override, which only calls
     * AppVersionChecker.redirectIfBlocked. Shows at most one dialog per call: resubscribe first,
     * guarded by its static shown flag so it appears once per process. The dump-photos dialog
     * appears only if resubscribe was not shown in this call, findExisting returns 0 and no
     * fragment holds its tag.
     */
    fun showResubscribeOrDumpDialogs() {
        super.checkAppVersion()
        var isFirstStart = false

        // First try to show Resubscribe dialog
        if (!ResubscribeDialogFragment.shown && Settings.isShowResubscribe(this, 1)) {
            ResubscribeDialogFragment.show(this)

            ResubscribeDialogFragment.shown = true
            isFirstStart = true
        }

        // Then try to show Dump User photos dialog
        if (!isFirstStart && Settings.isShowDumpUserPhotos(this)
            && DumpUserPhotosDialogFragment.findExisting(this) == 0
        ) {
            val manager = supportFragmentManager
            val currentDialog = DumpUserPhotosDialogFragment.TAG
            if (manager.findFragmentByTag(currentDialog) == null) {
                AnalyticsWrapper.getAnalyticManager(this).sendEvent(
                    "dump_photo_dialog_shown",
                    EventParams.builder().params,
                    false
                )

                val dialogFragment = DumpUserPhotosDialogFragment()
                dialogFragment.arguments = Bundle()
                val bc = manager.beginTransaction()
                bc.add(dialogFragment, currentDialog)
                // commitAllowingStateLoss adds the dialog even after state has been saved, where
                // commit would throw; such a dialog may not come back after a restore.
                bc.commitAllowingStateLoss()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result for request 382, whether OK or canceled, counts as the banner closing,
        // matching both places that start it.
        if (requestCode == 382) {
            onWebBannerClosed()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        PhotoLab.logStartupTime("Main.onCreate start")
        // A phone-class instance on a device that should not hold portrait restarts as
        // MainActivityTablet with the same extras and finishes. super receives null so no saved
        // state is restored into an instance about to finish.
        if (!Utils.shouldHoldPortrait(this) && this !is MainActivityTablet) {
            // don't restore
            super.onCreate(null)

            val intent = createMainIntent(this)
            val extras = getIntent()
            if (extras != null) {
                intent.putExtras(extras)
            }
            startActivity(intent)

            finish()
            return
        }

        super.onCreate(savedInstanceState)

        // Recorded only on a fresh start, and only if no earlier instance has set it.
        if (savedInstanceState == null && instanceId == null) {
            instanceId = System.identityHashCode(this)
        }

        // When the launch intent carries a Firebase dynamic link, forwards it as the data of a
        // DeepLinksActivity intent and finishes this activity. The listener is tied to this
        // activity, so it is removed when the activity stops.
        try {
            val firebaseDynamicLinks = FirebaseDynamicLinks.getInstance()
            firebaseDynamicLinks.getDynamicLink(getIntent())
                .addOnSuccessListener(this, OnSuccessListener { pendingDynamicLinkData: PendingDynamicLinkData? ->
                    // Get deep link from result (may be null if no link is found)
                    var deepLink: Uri? = null
                    if (pendingDynamicLinkData != null) {
                        deepLink = pendingDynamicLinkData.link
                    }

                    Log.i(TAG, "FirebaseDynamicLinks onSuccess: $deepLink")

                    if (!UtilsCommon.isEmpty(deepLink)) {
                        val intent: Intent =
                            DeepLinksActivity.createPushIntent(
                                this@MainActivity,
                                null,
                                null,
                                null,
                                !AnalyticsWrapper.getInstance(this@MainActivity).canSendEvent(),
                                false
                            )
                        intent.data = deepLink
                        this@MainActivity.finish()
                        this@MainActivity.startActivity(intent)
                    }
                })
        } catch (e: Throwable) {
            // Any failure here is reported and logged so that startup goes on.
            AnalyticsUtils.reportException(
                e, this
            )
            Log.w(TAG, "FirebaseDynamicLinks error", e)
        }

        // Validate.notNull throws on a null argument, such as when no application id is found in
        // the manifest metadata; the catch reports that instead of crashing.
        try {
            val onDeferredLinkProcessed = object : AppLinkData.CompletionHandler {
                override fun onDeferredAppLinkDataFetched(data: AppLinkData?) {
                }
            }
            val applicationContext = applicationContext
            Validate.notNull(applicationContext, "context")
            Validate.notNull(onDeferredLinkProcessed, "completionHandler")
            val applicationId = Utility.getMetadataApplicationId(applicationContext)
            Validate.notNull(applicationId, "applicationId")

            AppLinkData.fetchDeferredAppLinkData(
                applicationContext.applicationContext,
                applicationId,
                onDeferredLinkProcessed
            )
        } catch (e: Throwable) {
            AnalyticsUtils.reportException(e, this)
            e.printStackTrace()
        }

        // Disabled until selectTab runs refreshToolbar below, which enables it again.
        setSideDrawerEnabled(false)

        bottomNavigation = findViewById(R.id.bottom_navigation)
        bottomNavigationContainer = findViewById(R.id.bottom_navigation_container)
        defaultTabBarBackground = AppHelpers.getNavigationBarColor(this)

        findViewById<AppBarLayout>(R.id.app_bar_layout).addOnOffsetChangedListener(object :
            AppBarLayout.OnOffsetChangedListener {
            // Starts at Int.MIN_VALUE so the first callback is always recorded; later repeats of
            // the same offset are skipped.
            var lastOffset = Int.MIN_VALUE

            override fun onOffsetChanged(layout: AppBarLayout?, offset: Int) {
                if (offset == lastOffset) {
                    return
                }
                lastOffset = offset
                mIsToolbarExpanded = offset == 0
            }
        })
        // Applies the restored or default (true) expansion state without animation.
        super.setAppBarExpanded(mIsToolbarExpanded, false)

        // Only on a fresh start do intent extras choose the tab; after a restore these fields keep
        // their saved values. Example: content_id 5 gives mTabId 5 and mIntentContentId 5; with no
        // extra, mTabId is the default tab and mIntentContentId is null.
        if (savedInstanceState == null) {
            val startIntent = getIntent()
            mTabId =
                startIntent.getIntExtra("content_id", Settings.getDefaultTab(applicationContext))
            mIntentContentId = if (startIntent.hasExtra("content_id")) mTabId else null

            // Ordinal written by createContentIntent; -1 or a missing extra leaves
            // categorySelectedFrom null.
            val level = startIntent.getIntExtra("category_selected_from", -1)
            if (level >= 0) {
                categorySelectedFrom =
                    AnalyticsEvent.CategorySelectedFrom.values()[level]
            }
        }

        selectTab(mTabId)
        backPressedListener = MainActivityBackPressedListener(this)

        PhotoLab.logStartupTime("Main.onCreate end")
    }

    override fun onDestroy() {
        // isFinishing is false on a configuration change, so the cleaner is queued only when the
        // activity truly ends. REPLACE swaps out any job still queued under the same name.
        if (isFinishing) {
            val cleanerWorkRequest = OneTimeWorkRequest.Builder(InternalCameraFileCleanerService::class.java)
                .addTag(InternalCameraFileCleanerService.TAG)
                .build()
            WorkManagerImpl
                .getInstance(this)
                .enqueueUniqueWork(
                    InternalCameraFileCleanerService.TAG,
                    ExistingWorkPolicy.REPLACE,
                    cleanerWorkRequest
                )
        }
        super.onDestroy()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Recorded before super handles the item, so the flag is already set when any drawer
        // callbacks run from there.
        mIsDrawerClosed = true
        super.onNavigationItemSelected(item)

        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only intents carrying content_id change the tab and force the app bar open; navigation
        // state is refreshed for every new intent.
        if (intent.hasExtra("content_id")) {
            var newTab = intent.getIntExtra(
                "content_id",
                Settings.getDefaultTab(applicationContext)
            )
            mIntentContentId =
                if (intent.hasExtra("content_id")) newTab else null
            var level = intent.getIntExtra("category_selected_from", -1)
            if (level >= 0) {
                categorySelectedFrom =
                    AnalyticsEvent.CategorySelectedFrom.values()[level]
            }

            selectTab(newTab)
            super.setAppBarExpanded(true, true)
            mIsToolbarExpanded = true
        }
        updateNavigationState(false, false)
    }

    override fun onPause() {
        super.onPause()
        // Drops any visible toast so it does not stay on screen over other apps.
        toast?.cancel()
        toast = null
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)

        val localDrawerWrapper = drawerWrapper
        if (localDrawerWrapper != null) {
            val toggle = localDrawerWrapper.toggle
            if (toggle != null) {
                // Syncs the toggle icon with the drawer state restored by onCreate.
                toggle.syncState()
            }

            if (localDrawerWrapper.isDrawerOpen && savedInstanceState != null && mIsDrawerClosed) {
                localDrawerWrapper.openDrawer(AnalyticsEvent.SidebarActionType.code)
            }
        }

        // Daily config sync that needs a network. KEEP leaves an existing schedule alone, so
        // creating the activity again does not reset its timing.
        val syncConfigWorkRequest = PeriodicWorkRequest.Builder(
            SyncConfigWorker::class.java,
            1, TimeUnit.DAYS
        )
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
        try {
            WorkManagerImpl
                .getInstance(this)
                .enqueueUniquePeriodicWork(
                    "app_sync_config_unique_work_id",
                    ExistingPeriodicWorkPolicy.KEEP,
                    syncConfigWorkRequest
                )

        } catch (e: Throwable) {
            e.printStackTrace()
            AnalyticsUtils.reportException(e, this)
        }

        InstagramMigrateDialogFragment.showIfNeeded(this)

        NetworkTracer.startTracing(this)
    }

    override fun onRestart() {
        super.onRestart()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Takes the tab the pager currently shows, passing the current mTabId, so the saved state
        // returns to the visible tab.
        val mainTabFragment = supportFragmentManager.findFragmentByTag("MainPage")
        if (mainTabFragment is MainTabsFragment) {
            mTabId = mainTabFragment.getCurrentTabId(mTabId)
        }

        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        // Must be set before super.onStart so that updateLoadingState calls during it skip their
        // own query.
        isStarting = true
        super.onStart()

        // While loading, the drawer stays locked closed and the banner query waits for
        // updateLoadingState to see loading end.
        if (mLoadingState) {
            mWebBannerStopped = false
            val localDrawerWrapper = drawerWrapper
            if (localDrawerWrapper != null) {
                localDrawerWrapper.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            }
        } else if (launchReasonCallback == null) {
            val callback: ShowOnLaunchReasonCallback =
                object : ShowOnLaunchReasonCallback {
                    override fun onResult(reason: ShowOnLaunchReason) {
                        if (UtilsCommon.isFinishingOrDestroyed(this@MainActivity)
                            || launchReasonCallback != this
                        ) {
                            return
                        }
                        launchReasonCallback = null

                        // No banner to show. If loading is over, shows the dialogs and runs
                        // pendingAction if the banner phase already ended. If loading started in
                        // the meantime, the drawer is locked and the query is left to
                        // updateLoadingState.
                        if (reason == null || reason == ShowOnLaunchReason.NO) {
                            if (!mLoadingState) {
                                showLaunchDialogs()

                                if (runIfBannerStopped(pendingAction)) {
                                    pendingAction = null
                                }
                            } else {
                                mWebBannerStopped = false
                                val drawerWrapper = drawerWrapper
                                if (drawerWrapper != null) {
                                    drawerWrapper.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                                }
                            }
                            return
                        }

                        // Dialogs are queued before the banner starts; the banner's result later
                        // leads to onWebBannerClosed, which tries them again.
                        showLaunchDialogs()
                        WebBannerActivity.startOnLaunchForResult(
                            this@MainActivity,
                            382,
                            reason
                        )
                    }
                }
            launchReasonCallback = callback
            ShowOnLaunchReasonCallback.canOnLaunchStartAsync(this, true, callback)
        }
        // Cleared after a start, so only a drawer closed by an item choice before the next save
        // counts in onPostCreate.
        mIsDrawerClosed = false
        isStarting = false
    }

    fun showLaunchDialogs() {
        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return
        }

        if (!UtilsCommon.isFinishingOrDestroyed(this)) {
            showResubscribeOrDumpDialogs()
        }
    }

    override fun setBackPressedListener(listener: BaseActivity.OnBackPressedListener?) {
        nestedBackListener = listener
    }

    /**
     * Ends the banner phase: shows the launch dialogs, marks the banner stopped, unlocks the
     * drawer and runs any pending action.
     */
    fun onWebBannerClosed() {
        showLaunchDialogs()

        mWebBannerStopped = true
        val localDrawerWrapper = drawerWrapper
        if (localDrawerWrapper != null) {
            localDrawerWrapper.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        }

        if (runIfBannerStopped(pendingAction)) {
            pendingAction = null
        }
    }

    /**
     * Returns whether the runnable ran, so callers clear pendingAction only then. Example: banner
     * stopped and a runnable set runs it and returns true; with no runnable, or while the banner
     * is still active, it returns false and runs nothing.
     */
    fun runIfBannerStopped(runnable: Runnable?): Boolean {
        if (runnable != null && mWebBannerStopped) {
            runnable.run()
            return true
        } else {
            return false
        }
    }

    fun updateBottomNavVisibility(callIsLoading: Boolean) {
        val container = bottomNavigationContainer
        if (container != null) {
            val tabCount: Int = bottomNavigation!!.itemsCount
            val visibility: Int
            // Visible only when callIsLoading is true and there is more than one item. applyTheme
            // passes false, so it hides the bar; setupTab passes true.
            if (!callIsLoading || tabCount == 1)
                visibility = View.GONE
            else
                visibility = View.VISIBLE
            container.visibility = visibility
        }
    }

    /**
     * Applies a tab's look: theme, title, bottom bar, drawer arrow, toolbar scroll and visibility.
     * Types 19 and 20 hide the toolbar. Types 21, 10, 16 and 14 keep it fixed. Any other type lets
     * it scroll away with enter-always and snap.
     */
    fun setupTab(tab: Tab?, itemClick: View.OnClickListener?) {
        if (tab == null) {
            return
        }

        currentTab = tab
        val isProfileTab: Boolean = tab.type == 11
        val isSimilarTab: Boolean = tab.type == 21
        val isNews = tab.type == 9
        applyTheme(tab.theme)
        refreshToolbar()

        setHelpIconVisible(false)
        setTitleClickListener(if (isNews) itemClick else null)
        super.setAppBarExpanded(true, true)
        mIsToolbarExpanded = true

        // A profile tab shows the user name only when a token exists; otherwise it falls back to
        // the tab's own title like other tabs.
        if (isProfileTab && UserToken.hasToken(this)) {
            setToolbarTitle(Profile.getUserName(this), 0)
            if (!isNewProfileEnabled(this)) {
                loadUserpic(Profile.getProfilePicture(this))
            }
        } else {
            if (isSimilarTab) {
                setToolbarTitle(R.string.similar_tab_title)
            } else {
                setToolbarTitle(tab.getTitle(this) ?: "", 0)
            }
            clearTitleImage()
        }

        updateBottomNavVisibility(true)

        // toggle visibility
        val showBothDrawerAndUp: Boolean = (tab.type != 19
                && tab.type != 20)

        val drawable = navigationButton?.drawable
        if (drawable is DrawerArrowDrawable) {
            // Cancels any running arrow animation first, then animates a non-zero progress back to
            // 0 over 300 ms; a drawable already at 0 needs no animation.
            animator?.cancel()
            if (drawable.progress != 0f) {
                animator = ValueAnimator.ofFloat(drawable.progress, 0f)
                animator?.addUpdateListener(ToolbarAnimatorListener(this, drawable))
                animator?.duration = 300L
                animator?.start()
            }
        }

        // the toolbar scrolls away only on tabs that show it
        val showExpanded = showBothDrawerAndUp && tab.type != 21
                && tab.type != 10 && tab.type != 16 && tab.type != 14

        val expandedChange: Boolean? = showBothDrawerAndUp
        val toolbarLayoutParams: ViewGroup.LayoutParams? = getToolbar()?.layoutParams
        if (toolbarLayoutParams is AppBarLayout.LayoutParams) {
            val flag = if (showExpanded)
                // scrollFlags 0 pins the toolbar so it stays in place while content scrolls.
                AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
            else
                0
            toolbarLayoutParams.scrollFlags = flag

            // Setting the layout params again makes the new scroll flags take effect.
            getToolbar()?.layoutParams = toolbarLayoutParams

            if (expandedChange != null) {
                if (expandedChange == ViewCompat.isLaidOut(getToolbar()!!)) {
                    setAppBarExpanded(expandedChange, false)
                }
            }
        }

        // Toolbar-showing tabs make it visible, collapsing the app bar when mIsToolbarExpanded is
        // false by this point; types 19 and 20 hide it.
        if (showBothDrawerAndUp) {
            if (!mIsToolbarExpanded) {
                setToolbarVisibility(View.VISIBLE)
                super.setAppBarExpanded(false, false)
            } else if (getToolbar() != null) {
                getToolbar()!!.visibility = View.VISIBLE
            }
        } else {
            if (getToolbar() != null) {
                getToolbar()!!.visibility = View.GONE
            }
        }
    }

    /**
     * Reuses an existing MainPage fragment by retargeting it; only when none exists does it build
     * one, replace content_frame and refresh navigation state. categorySelectedFrom is used up
     * either way.
     */
    fun selectTab(tabId: Int) {
        if (UtilsCommon.isFinishingOrDestroyed(this)) {
            return
        }

        mTabId = tabId

        refreshToolbar()

        val manager = supportFragmentManager
        val mainTabFragment = manager.findFragmentByTag("MainPage")
        if (mainTabFragment is MainTabsFragment) {
            val hasCategoryId = categorySelectedFrom != null
            // The target must be set before applyTargetTab, which acts on it.
            mainTabFragment.mTargetTabId = tabId
            mainTabFragment.applyTargetTab(hasCategoryId)
            categorySelectedFrom = null
        } else {
            val newTabFragment = MainTabsFragment()
            val hasCategoryId = categorySelectedFrom != null
            newTabFragment.mTargetTabId = tabId
            newTabFragment.applyTargetTab(hasCategoryId)

            categorySelectedFrom = null

            val bc = manager.beginTransaction()
            bc.replace(R.id.content_frame, newTabFragment, "MainPage")
            bc.commitAllowingStateLoss()

            updateNavigationState(false, false)
        }
    }

    /**
     * Turns the side drawer back on and rebuilds the toolbar; onCreate relies on this through
     * selectTab after disabling the drawer.
     */
    fun refreshToolbar() {
        setSideDrawerEnabled(true)
        invalidateToolbar()
    }
}
