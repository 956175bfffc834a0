/*
 * Hosts one tab on its own screen: getTab delivers the Tab, then the onCreate callback sets the
 * toolbar title and theme and, only when no fragment is present yet, adds the tab's fragment. The
 * default getTab observes a MainTabLiveData kept in MainTabViewModel, so the database query
 * survives configuration changes. Subclasses override getTab and createTabFragment to supply the
 * tab another way. createIntent builds the launching intent and picks the portrait subclass when
 * the device must hold portrait.
 */
package com.velvador.photostudio.activities.maintab

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import com.velvador.photostudiopro.R
import com.velvador.photostudio.activities.MainBaseActivity
import com.velvador.photostudio.activities.ToolbarActivity
import com.velvador.photostudio.client.Profile
import com.velvador.photostudio.client.UserToken
import com.velvador.photostudio.fragments.FeedFragment
import com.velvador.photostudio.models.Tab
import com.velvador.photostudio.utils.Utils
import unnamed.CompositionClickListener
import unnamed.TabObserver

/**
 * Activity that shows a single tab.
 * It can also be launched from a deep link.
 */
open class MainTabActivity : MainBaseActivity() {

    override fun updateTitle() {
        showIconButton(R.drawable.stckr_ic_close)
        findViewById<View>(R.id.app_bar_layout)?.elevation = 0f // remove shadow
    }

    override val contentContainerLayoutRes get() = R.layout.main_tab_content_container

    /**
     * Retrieve data required to show screen.
     */
    open fun getTab(callback: (Tab) -> Unit) {
        if (!intent.hasExtra("tab_id")) {
            finish()
            return
        }
        // The -1 default is never used, because the extra's presence was checked above.
        val tabId = intent.getIntExtra("tab_id", -1)

        val model: MainTabViewModel by viewModels()
        // Rebuild only when the retained live data belongs to another tab id, so a rotation keeps
        // the same query instead of starting a new one.
        if (model.liveData == null || model.liveData!!.tabId != tabId)
            model.liveData = MainTabLiveData(model.getApplication<Application>(), tabId)
        model.liveData!!.observe(this, TabObserver(this, callback))
    }

    open fun createTabFragment(tab: Tab): Fragment? {
        return tab.getTabFragment(this)
    }

    @JvmField
    var currentTab: Tab? = null

    override fun getCurrentTab(): Tab? {
        return currentTab
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentBackgroundColor(R.attr.mainBgColor)
        // Everything below runs only once the tab is delivered, which may be after onCreate
        // returns; if getTab finishes the activity, the callback is never invoked.
        getTab { tab ->
            currentTab = tab

            // profile tab of a signed-in user
            if (tab.type == 11 && UserToken.hasToken(this)) {
                setToolbarTitle(Profile.getUserName(this), 0)
                if (!ToolbarActivity.isNewProfileEnabled(this)) {
                    loadUserpic(Profile.getProfilePicture(this))
                }
            } else {
                // similar tab
                if (tab.type == 21) {
                    setToolbarTitle(R.string.similar_tab_title)
                } else {
                    setToolbarTitle(tab.getTitle(this) ?: "", 0)
                }
                clearTitleImage()
            }
            applyTheme(tab.theme)

            val fm = supportFragmentManager
            // After recreation the fragment manager restores the existing fragment, so adding one
            // only when the frame is empty avoids stacking duplicates.
            if (fm.findFragmentById(R.id.content_frame) == null) {
                createTabFragment(tab)?.let { fragment ->
                    val args = fragment.arguments ?: Bundle()
                    // The flag is merged into existing arguments rather than replacing them,
                    // keeping the tab and URL set by DeepLinkWebTabActivity.
                    args.putBoolean("extra_force_page_selected", true)
                    fragment.arguments = args
                    fm.beginTransaction().replace(R.id.content_frame, fragment).commit()
                }
            }
            refreshMenuState()
            // starter feed tab
            if(tab.type == 9)
                setTitleClickListener(CompositionClickListener(this))
        }
    }

    companion object {

        const val DEFAULT_VALUE = 0

        @JvmStatic
        fun createIntent(
            context: Context,
            tabId: Int,
            sideMenuId: Int?,
            feedTypeState: FeedFragment.FeedType?
        ): Intent {

            // Portrait-locked devices get the portrait subclass; both read the same extras.
            val activityClass = if (Utils.shouldHoldPortrait(context)) MainTabActivityPortrait::class.java else MainTabActivity::class.java
            return Intent(context, activityClass).also {
                it.putExtra("tab_id", tabId)
                it.putExtra("side_menu_id", sideMenuId)
                MainBaseActivity.putFeedType(it, feedTypeState)
                // CLEAR_TOP brings an existing instance of the target activity to the front,
                // finishing any activities above it.
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        }

    }

}
