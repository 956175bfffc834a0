/*
 * Serves as the shared base for main screens, combining a toolbar menu, a circular-reveal search
 * overlay and the feed type to open first. onCreate reads the start feed type from the launch
 * intent, brings the search container back after recreation, installs the back handler and
 * inflates the menu. onNewIntent replaces the feed type. Menu clicks go first to a listener that
 * other code can set, then to the built-in actions. refreshMenuState and toggleSearch both rely on
 * getCurrentTab, supplied by subclasses, to pick the header fragment, the visible items and which
 * search fragment to show.
 */
package com.velvador.photostudio.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.ViewAnimationUtils
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.velvador.analytics.vmanalytics.EventParams
import com.velvador.photostudio.client.Profile
import com.velvador.photostudio.client.RestClient
import com.velvador.photostudio.client.UserToken
import com.velvador.photostudio.fragments.CompositionFragment
import com.velvador.photostudio.fragments.FeedFragment
import com.velvador.photostudio.fragments.FxSearchFragment
import com.velvador.photostudio.fragments.ProfileHeaderFragment
import com.velvador.photostudio.fragments.SearchFragment
import com.velvador.photostudio.fragments.ShareBottomSheetDialogFragment
import com.velvador.photostudio.fragments.TagSearchFragment
import com.velvador.photostudio.models.Tab
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper
import com.velvador.stickers.utils.UtilsCommon
import com.velvador.stickers.utils.toast.ToastType
import com.velvador.photostudiopro.R
import unnamed.MainBaseBackPressedListener

abstract class MainBaseActivity : ToolbarActivity(), Toolbar.OnMenuItemClickListener {
    @JvmField
    var startFeedType: FeedFragment.FeedType? = null
    /**
     * Assigned in onCreate, so toggleSearch must not run before onCreate has finished.
     */
    private lateinit var searchContainer: View
    /**
     * When set, this listener sees every menu click before the built-in handling and can consume
     * it by returning true.
     */
    private var toolbarMenuListener: Toolbar.OnMenuItemClickListener? = null
    private var backListener: BaseActivity.OnBackPressedListener? = null
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = getIntent()
        // The value is an enum ordinal written by putFeedType. The fallback ordinal is used only
        // if the extra is present but not an Int. With no extra, startFeedType is null.
        startFeedType = if (intent != null && intent.hasExtra(EXTRA_FEED_TYPE)) FeedFragment.FeedType.create(intent.getIntExtra(EXTRA_FEED_TYPE, CompositionFragment.fallbackFeedType.ordinal)) else null
        searchContainer = findViewById(R.id.search_container)
        // The system restores fragments after recreation, but not this container's visibility. So
        // it is shown again whenever a SearchFragment is still attached to it.
        if (savedInstanceState != null && getSupportFragmentManager().findFragmentById(R.id.search_container) is SearchFragment) {
            searchContainer.setVisibility(View.VISIBLE)
        }
        // Assigned after the search container is found, so the handler can rely on the view being
        // present.
        backPressedListener = MainBaseBackPressedListener(this)
        inflateToolbarMenu(R.menu.main_with_profile)
        // Clicks are routed through onMenuItemClick below.
        getToolbar()?.setOnMenuItemClickListener(this)
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent without the extra resets startFeedType to null instead of keeping the earlier
        // value.
        startFeedType = if (intent.hasExtra(EXTRA_FEED_TYPE)) FeedFragment.FeedType.create(intent.getIntExtra(EXTRA_FEED_TYPE, CompositionFragment.fallbackFeedType.ordinal)) else null
    }

    public override fun setToolbarMenuListener(listener: Toolbar.OnMenuItemClickListener?) {
        toolbarMenuListener = listener
    }

    /**
     * Only stores the listener; getBackPressedListener hands it back to the base class.
     */
    public override fun setBackPressedListener(listener: BaseActivity.OnBackPressedListener?) {
        backListener = listener
    }

    override fun getBackPressedListener(): BaseActivity.OnBackPressedListener? = backListener

    /**
     * Ignored while finishing or destroyed. The delegated listener wins whenever it returns true.
     * Returning false leaves the click unhandled, as with an empty share link.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (UtilsCommon.isFinishingOrDestroyed(this)) return false
        if (toolbarMenuListener != null && toolbarMenuListener!!.onMenuItemClick(item)) return true
        when (item.getItemId()) {
            R.id.search -> {
                toggleSearch(true, true)
                return true
            }
            R.id.menu_share -> {
                val link: String? = Profile.getShareUrl(applicationContext)
                if (TextUtils.isEmpty(link)) return false
                ShareBottomSheetDialogFragment.showLink(supportFragmentManager, link)
                return true
            }
            R.id.buy -> {
                onBuyProClicked("navbarbut")
                return true
            }
            R.id.log_out -> {
                // The menu is refreshed right after logout, so items tied to having a token, such
                // as share and log out, are hidden.
                RestClient.logout(applicationContext)
                refreshMenuState()
                return true
            }
        }
        return false
    }

    /**
     * Does nothing without a current tab. Otherwise it first syncs the header fragment and then
     * the menu items with that tab.
     */
    fun refreshMenuState() {
        val tab: Tab? = getCurrentTab()
        if (tab == null) return
        // tab types: 11 - profile, 9 - tags, 6 - fx
        val isProfile = tab.type == 11
        val isTags = tab.type == 9
        val isFx = tab.type == 6
        // Account features apply only on the profile tab with a stored token. Share also needs
        // comments allowed, and the header also needs shouldShowNewProfile.
        val needAuth = isProfile && UserToken.hasToken(this)
        val showCached = needAuth && Settings.isAllowComments(this)
        val showProfile = needAuth && shouldShowNewProfile()
        val fm = getSupportFragmentManager()
        val oldFragment: Fragment? = fm.findFragmentById(R.id.app_bar_extra_container)
        // For example, with showProfile true and a ProfileHeaderFragment already attached, nothing
        // is replaced. With showProfile false and any fragment attached, that fragment is removed.
        val needReplace = if (showProfile) oldFragment !is ProfileHeaderFragment else oldFragment != null
        if (needReplace) {
            if (showProfile) {
                val transaction = fm.beginTransaction()
                val extra: Fragment = ProfileHeaderFragment()
                extra.setArguments(Bundle())
                transaction.replace(R.id.app_bar_extra_container, extra, ProfileHeaderFragment.screenTitle)
                transaction.commitAllowingStateLoss()
            } else {
                val transaction = fm.beginTransaction()
                // Non-null here, because this branch is reached only when showProfile is false and
                // needReplace required oldFragment != null.
                transaction.remove(oldFragment!!)
                transaction.commitAllowingStateLoss()
            }
        }
        val menu = toolbarMenu
        // An empty menu is skipped, for example before inflation has added items.
        if (menu != null && menu.size() > 0) {
            var needSearchButton = false
            if (isFx) {
                // Only the fx and tags tabs can show search, and each depends on its own setting.
                // All other tabs hide it.
                needSearchButton = Settings.hasFxSearchFilter(this)
            } else if (isTags) {
                needSearchButton = Settings.isShowTagsInFeeds(this)
            }
            val buyButton = menu.findItem(R.id.buy)
            // This path always hides buy, which also makes the reveal centre in toggleSearch use
            // the single-icon offset.
            if (buyButton != null) buyButton.setVisible(false)
            val shareButton = menu.findItem(R.id.menu_share)
            if (shareButton != null) shareButton.setVisible(showCached)
            val logoutButton = menu.findItem(R.id.log_out)
            if (logoutButton != null) logoutButton.setVisible(needAuth)
            val searchButton = menu.findItem(R.id.search)
            if (searchButton != null) {
                searchButton.setVisible(needSearchButton)
                if (needSearchButton) {
                    searchButton.setTitle(if (isFx) R.string.search_fx else R.string.search_tags)
                }
            }
        }
    }

    abstract fun getCurrentTab(): Tab?
    fun toggleSearch(show: Boolean, animated: Boolean) {
        if (UtilsCommon.isFinishingOrDestroyed(this)) return
        if (show && !UtilsCommon.isNetworkAvailable(this)) {
            Utils.showToast(this, R.string.no_connection, ToastType.MESSAGE)
            return
        }
        if (animated) {
            val finalSearchContainer = searchContainer
            // Hiding animates only when the container is visible, so hiding an already hidden
            // container skips the animation.
            if (show || finalSearchContainer.getVisibility() == View.VISIBLE) {
                try {
                    val res = getResources()
                    val displayMetrics = res.displayMetrics
                    // The radius is the screen diagonal, so the reveal covers the whole screen
                    // from any centre. For example, 1080 by 1920 gives about 2202 pixels.
                    val r = Math.hypot(displayMetrics.widthPixels.toDouble(), displayMetrics.heightPixels.toDouble()).toInt()
                    var buyAvailable = false
                    val menu = toolbarMenu
                    if (menu != null) {
                        val buyMenuItem = menu.findItem(R.id.buy)
                        if (buyMenuItem != null && buyMenuItem.isVisible()) {
                            buyAvailable = true
                        }
                    }
                    // The centre sits half a 50dp icon in from the right edge, or one and a half
                    // icons in when buy is visible. If dpToPx(50) is 150, that gives 75 or 225
                    // pixels, so cx is 1005 or 855 on a 1080-pixel-wide screen.
                    val iconsCount = 0.5f + (if (buyAvailable) 1f else 0f)
                    val searchBttnW = (iconsCount * UtilsCommon.dpToPx(50)).toInt()
                    val cx = displayMetrics.widthPixels - searchBttnW
                    // Half the toolbar height, so the reveal grows from the vertical middle of the
                    // toolbar.
                    val cy = res.getDimensionPixelOffset(R.dimen.toolbar_height) shr 1
                    val anim: Animator
                    anim = if (show) {
                        // The container must be visible before the reveal starts, or the animation
                        // would not be seen.
                        finalSearchContainer.setVisibility(View.VISIBLE)
                        ViewAnimationUtils.createCircularReveal(finalSearchContainer, cx, cy, 0f, r.toFloat())
                    } else {
                        ViewAnimationUtils.createCircularReveal(finalSearchContainer, cx, cy, r.toFloat(), 0f)
                    }
                    anim.setDuration(400)
                    anim.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // The container is only set to GONE once the shrinking reveal ends,
                            // and not if the activity is already going away.
                            if (!show) {
                                if (!UtilsCommon.isFinishingOrDestroyed(this@MainBaseActivity)) finalSearchContainer.setVisibility(View.GONE)
                            }
                        }
                    })
                    anim.start()
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                    AnalyticsUtils.reportException(ex, this)
                    searchContainer.setVisibility(if (show) View.VISIBLE else View.GONE)
                }
            }
        } else {
            searchContainer.setVisibility(if (show) View.VISIBLE else View.GONE)
        }
        // The fragment swap runs regardless of the animation. On hide, the fragment is removed at
        // once while the container may still be shrinking.
        val fm = getSupportFragmentManager()
        if (show) {
            val tab: Tab? = getCurrentTab()
            // A null tab, or tab type 9, opens tag search. Any other tab opens fx search and sends
            // a different analytics event.
            val startTagsSearch = tab == null || tab.type == 9
            if (startTagsSearch) {
                val analytics = AnalyticsWrapper.getAnalyticManager(this)
                val params = EventParams.builder()
                params.add("screenName", AnalyticsUtils.getComponentScreenName(this))
                analytics.sendEvent("search_tapped", params.params, false)
            } else {
                AnalyticsWrapper.getAnalyticManager(this).sendEvent("categories_search_start", EventParams.builder().params, false)
            }
            val transaction = fm.beginTransaction()
            val search: Fragment = if (startTagsSearch) TagSearchFragment() else FxSearchFragment()
            search.setArguments(Bundle())
            // Replacing means a repeated show swaps in a fresh search fragment instead of stacking
            // a second one.
            transaction.replace(R.id.search_container, search, SearchFragment.TAG)
            transaction.commitAllowingStateLoss()

        } else {
            val search: Fragment? = fm.findFragmentById(R.id.search_container)
            if (search != null) {
                val transaction = fm.beginTransaction()
                transaction.remove(search)
                transaction.commitAllowingStateLoss()
            }
        }
    }

    companion object {
        private const val EXTRA_FEED_TYPE: String = "feed_type"
        /**
         * The ordinal is written here and read back through FeedType.create, so reordering the
         * FeedType constants changes what stored intents mean.
         */
        fun putFeedType(intent: Intent, type: FeedFragment.FeedType?) {
            // A null type leaves the extra out, which readers turn into a null startFeedType.
            if (type != null) intent.putExtra(EXTRA_FEED_TYPE, type.ordinal)
        }
    }
}
