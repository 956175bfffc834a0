/*
 * Shows a user profile as a pager: either feed and templates tabs, or a single feed page.
 * onViewCreated reads the arguments, configures the host UserProfileActivity's toolbar menu and
 * picks TabsAdapter with a TabLayout or StubAdapter with an optional mode radio group. Child
 * fragments report their item counts through onFeedChanged and onTemplatesChanged into tabCounts.
 * reportPendingTab logs a tab-selection event once both a pending tab and its count are known.
 * Feed-mode changes from the reselect popup or the radio group go through applyFeedMode, which
 * stores the mode, pushes it to the live FeedFragment and redraws the controls via updateTabState.
 */
package com.velvador.photostudio.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.velvador.photostudio.utils.AppHelpers
import com.google.android.material.tabs.TabLayout
import com.velvador.photostudio.activities.MainActivity
import com.velvador.photostudio.activities.UserProfileActivity
import com.velvador.photostudio.client.CompositionAPI
import com.velvador.photostudio.client.Profile
import com.velvador.photostudio.client.RestClient
import com.velvador.photostudio.controls.TabWithArrow
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.utils.ErrorHandler
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.UtilsCommon
import com.velvador.stickers.utils.toast.ToastType
import icepick.State
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import unnamed.BlockUserClickListener
import android.text.Html

open class UserFeedFragment : ToolbarFragment(), FeedFragment.FeedChangedListener, UserEffectsFragment.UserEffectsChangedListener {

    /**
     * Created only in two-pane community mode; when it is present together with the pager and tab
     * layout, updateTabState drives it instead of the radio group.
     */
    var tabArrow: TabWithArrow? = null
    /**
     * Set only outside community mode in the two-pane layout, where it switches the feed between
     * ALL and EXCLUSIVE.
     */
    var radioGroup: RadioGroup? = null
    /**
     * Counts keyed by tab position, with 0 for the feed size and 1 for the templates count; a
     * missing or null value means the count is unknown, and reportPendingTab then waits.
     */
    val tabCounts = HashMap<Int, Int?>(3)

    @State
    @JvmField
    var mFeedModeEnabled: Boolean = false
    @State
    @JvmField
    var mLastTabPosition: Int = 0
    @State
    @JvmField
    var mTrackTabPosition: Int? = null

    var userId: Int = 0
    var title: String? = null
    var profilePicUrl: String? = null
    var shareUrl: String? = null
    var socialItem: CompositionAPI.SocialItem? = null
    var communityEffects: Boolean = false

    var isOwnProfile: Boolean = false
    var viewPager: ViewPager? = null
    var pagerAdapter: FragmentPagerAdapter? = null
    var tabLayout: TabLayout? = null

    @State
    @JvmField
    var mFeedMode: FeedFragment.FeedMode? = FeedFragment.FeedMode.ALL

    /**
     * The type argument is ignored; any templates count lands under position 1. Example: a user
     * who opened tab 1 before templates loaded gets logged here once the count arrives.
     */
    override fun onTemplatesChanged(type: UserEffectsFragment.Type, count: Int) {
        if (UtilsCommon.isFinishedOrFinishing(this)) return
        tabCounts.put(1, count)
        reportPendingTab()
    }

    override fun onFeedChanged(feedType: FeedFragment.FeedType, size: Int) {
        if (UtilsCommon.isFinishedOrFinishing(this)) return

        tabCounts.put(0, size)

        reportPendingTab()

        // Only USER feeds toggle the mode controls. While EXCLUSIVE is active the flag is left
        // alone, so an empty exclusive feed does not hide the controls needed to switch back to
        // ALL.
        val hasFeed = size > 0

        if (feedType === FeedFragment.FeedType.USER) {
            if (hasFeed != mFeedModeEnabled && mFeedMode !== FeedFragment.FeedMode.EXCLUSIVE) {
                mFeedModeEnabled = hasFeed
                updateTabState()
            }
        }
    }

    /**
     * Takes the arrow path only when the arrow, pager and tab layout all exist; otherwise it falls
     * back to the radio group, and does nothing if neither is set.
     */
    fun updateTabState() {
        val tabArrow = this.tabArrow
        if (tabArrow != null) {
            val viewPager = this.viewPager
            val tabLayout = this.tabLayout
            if (viewPager != null && tabLayout != null) {
                // Passes -1 instead of a page index while feed modes are disabled.
                tabArrow.onTabSelected(if (mFeedModeEnabled) viewPager.currentItem else -1)
                tabLayout.getTabAt(0)?.setText(R.string.mixes_combos)
                return
            }
        }

        val rg = this.radioGroup
        if (rg != null) {
            rg.visibility = if (!mFeedModeEnabled) View.GONE else View.VISIBLE
            // Checking a button can fire the group's listener; for ALL or EXCLUSIVE, applyFeedMode
            // then returns at once because the mode already matches.
            rg.check(
                if (mFeedMode === FeedFragment.FeedMode.EXCLUSIVE)
                    R.id.radioExclusive
                else
                    R.id.radioAll
            )
        }
    }

    /**
     * Returns without clearing anything if no tab is pending or its count is unknown, so the
     * report stays queued. Example: page 1 selected sets the pending tab to 1; nothing is logged
     * until onTemplatesChanged stores, say, 12, which then logs EFFECT with count 12 and clears
     * the pending tab.
     */
    fun reportPendingTab() {
        val tabPos = mTrackTabPosition ?: return

        val count = tabCounts[tabPos] ?: return

        val context = this.context
        // For the own profile the id comes from Profile, because with force_me the argument need
        // not hold that id.
        val uid = if (isOwnProfile) Profile.getUserId(context) else userId
        // Feed mode only has meaning for the feed tab; template reports send null.
        val feedMode = if (tabPos == 0) mFeedMode else null
        val tab = if (tabPos == 0) AnalyticsEvent.ProfileTab.FEED else AnalyticsEvent.ProfileTab.EFFECT
        AnalyticsEvent.logProfileTabSelected(context, tab, isOwnProfile, uid, count, feedMode)
        mTrackTabPosition = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_feed_user, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireArguments throws when the fragment was created without a bundle.
        val arguments = requireArguments()
        userId = arguments.getInt("android.intent.extra.UID")
        title = arguments.getString("android.intent.extra.TITLE")
        profilePicUrl = arguments.getString("user_profile_pic")
        shareUrl = arguments.getString("share_url")
        socialItem = arguments.getParcelable<CompositionAPI.SocialItem>("user_social_item")
        communityEffects = arguments.getBoolean("community_effects")

        val context = requireContext()
        // The cast ties this fragment to UserProfileActivity; any other host throws
        // ClassCastException here.
        val app = requireActivity() as UserProfileActivity
        isOwnProfile = userId == Profile.getUserId(app) || arguments.getBoolean("force_me")

        app.setToolbarTitle(title, 0)

        // In the two-pane layout the userpic is not loaded here, and the mode controls below are
        // used.
        val isTwoPane = app.shouldShowNewProfile()
        if (!isTwoPane) {
            app.loadUserpic(profilePicUrl)
        }

        app.inflateToolbarMenu(if (isOwnProfile) R.menu.me_profile else R.menu.user_profile)

        val menu = app.toolbarMenu
        if (menu != null) {
            if (!isOwnProfile) {
                val item = menu.findItem(R.id.instagram_profile)
                // The Instagram item is shown only for other users whose social item is of type
                // IG.
                val type = if (socialItem != null) socialItem!!.type else null
                if (item != null && type === CompositionAPI.SocialItem.Type.IG) {
                    item.isVisible = true
                }
            }

            // Sharing is hidden whenever comments are not allowed by Settings.
            if (!Settings.isAllowComments(context)) {
                val item = menu.findItem(R.id.menu_share)
                if (item != null) {
                    item.isVisible = false
                }
            }
        }

        // Every branch returns false, so clicks are reported as not consumed.
        val menuListener = object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                if (UtilsCommon.isFinishedOrFinishing(this@UserFeedFragment)) return false

                val context = this@UserFeedFragment.requireContext()
                if (item.itemId == R.id.menu_share) {
                    ShareBottomSheetDialogFragment.showLink(childFragmentManager, shareUrl)
                } else if (item.itemId == R.id.log_out) {
                    // Logs out, then restarts the main screen with CLEAR_TOP and finishes this
                    // activity, so the back stack above main is dropped.
                    RestClient.logout(context)

                    val activity = requireActivity()
                    val intent = MainActivity.createMainIntent(activity)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    activity.startActivity(intent)
                    activity.finish()
                } else if (item.itemId == R.id.block_user) {
                    val activity = requireActivity()
                    DeleteDialogFragment.showDeleteDialog(
                        activity,
                        DeleteDialogFragment.Type.BLOCK_USER,
                        BlockUserClickListener(activity, userId, null)
                    )
                } else if (item.itemId == R.id.abuse) {
                    val client = RestClient.getClient(context)
                    // The report is sent asynchronously; both callbacks skip their toast if the
                    // fragment has finished meanwhile.
                    client.abuseUser(userId.toLong(), "I just don't like it")
                        .enqueue(object : Callback<Void> {
                            override fun onFailure(call: Call<Void>, t: Throwable) {
                                if (UtilsCommon.isFinishedOrFinishing(this@UserFeedFragment)) return
                                ErrorHandler.showErrorToast(context, t)
                            }

                            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                                if (UtilsCommon.isFinishedOrFinishing(this@UserFeedFragment)) return
                                if (response.isSuccessful) {
                                    Utils.showToast(context, R.string.mixes_report_sent, ToastType.MESSAGE)
                                } else {
                                    Utils.showToast(context, R.string.mixes_error_sending_report, ToastType.ERROR)
                                }
                            }
                        })
                } else if (item.itemId == R.id.instagram_profile) {
                    if (socialItem != null) {

                        var shareIntent: Intent

                        val username = socialItem!!.username
                        // Tries the Instagram app first through the /_u/ link; if no activity can
                        // handle it, the thrown exception switches to the plain web address.
                        try {
                            shareIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/" + username))
                            shareIntent.setPackage("com.instagram.android")
                            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                            if (!Utils.hasActivityHandler(context, shareIntent)) {
                                throw IllegalArgumentException()
                            }
                        } catch (e: Exception) {
                            shareIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/" + username))
                        }

                        startActivity(shareIntent)
                    }
                }

                return false
            }
        }

        val toolbar = app.getToolbar()
        toolbar?.setOnMenuItemClickListener(menuListener)

        viewPager = view.findViewById(R.id.view_pager)

        // Community mode gets two tabs with the tab layout; otherwise a single feed page is shown.
        if (communityEffects) {
            pagerAdapter = TabsAdapter(app, childFragmentManager, isOwnProfile, userId)

            tabLayout = app.tabLayout
            // In the single-pane layout no arrow exists, so tab selections skip it and
            // updateTabState goes to the radio-group path, where radioGroup is null in this
            // branch.
            tabArrow = if (isTwoPane) TabWithArrow(tabLayout, 0, if (!isTwoPane) -1 else null) else null
            // TabLayout follows the pager's adapter after setup, so the tabs fill in when the
            // adapter is set on the next line.
            tabLayout!!.setupWithViewPager(viewPager)
            viewPager!!.setAdapter(pagerAdapter)
            tabLayout!!.setVisibility(View.VISIBLE)
            viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                override fun onPageSelected(position: Int) {
                    if (UtilsCommon.isFinishedOrFinishing(this@UserFeedFragment)) return

                    // Only a real change of page is queued and reported; reselecting the same page
                    // does nothing.
                    if (mLastTabPosition != position) {
                        mLastTabPosition = position
                        mTrackTabPosition = position
                        reportPendingTab()
                    }
                }

                override fun onPageScrollStateChanged(state: Int) {

                }
            })

            tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    // Without an arrow there is nothing to update.
                    if (UtilsCommon.isFinishedOrFinishing(this@UserFeedFragment) || tabArrow == null) {
                        return
                    }
                    tabArrow!!.onTabSelected(if (mFeedModeEnabled) tab.position else -1)
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {

                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                    // The mode popup opens only when the feed tab is tapped again in the two-pane
                    // layout and feed modes are enabled.
                    if (UtilsCommon.isFinishedOrFinishing(this@UserFeedFragment) || !isTwoPane || tab.position != 0 || !mFeedModeEnabled) {
                        return
                    }

                    val tabView = tab.customView
                    if (tabView != null) {
                        // Anchored to the tab's custom view; a tab without one shows no popup.
                        val popupMenu = PopupMenu(context, tabView)
                        val menu = popupMenu.menu

                        var itemTitle0: CharSequence = context.getString(R.string.profile_all_combos)
                        var itemTitle1: CharSequence = context.getString(R.string.profile_original_combos)

                        // the current mode is shown highlighted
                        val check = Html.fromHtml(String.format(Locale.US, "<font color='#05b0ff'>%s</font>", if (mFeedMode === FeedFragment.FeedMode.EXCLUSIVE) itemTitle1 else itemTitle0))
                        if (mFeedMode === FeedFragment.FeedMode.EXCLUSIVE) {
                            itemTitle1 = check
                        } else {
                            itemTitle0 = check
                        }

                        // Item ids are FeedMode ordinals, so FeedMode.create(itemId) in the click
                        // handler maps the choice back to a mode.
                        menu.add(0, FeedFragment.FeedMode.ALL.ordinal, 0, itemTitle0)
                        menu.add(0, FeedFragment.FeedMode.EXCLUSIVE.ordinal, 0, itemTitle1)

                        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                            override fun onMenuItemClick(item: MenuItem): Boolean {
                                if (UtilsCommon.isFinishedOrFinishing(this@UserFeedFragment)) return false

                                val nextMode = FeedFragment.FeedMode.create(item.itemId)
                                applyFeedMode(this@UserFeedFragment, nextMode)
                                return true
                            }
                        })

                        popupMenu.show()
                    }
                }
            })

            // Runs after the listeners are wired so the arrow and state match the restored mode
            // and flag.
            tabArrow?.updateTabViews()
            updateTabState()

            // remove shadow under the actionbar
            view.findViewById<View>(R.id.shadow).setVisibility(View.GONE)
        } else {
            if (isTwoPane) {
                radioGroup = app.modeRadioGroup
                radioGroup!!.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
                    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                        if (UtilsCommon.isFinishedOrFinishing(this@UserFeedFragment)) return

                        val nextMode = if (checkedId == R.id.radioExclusive) FeedFragment.FeedMode.EXCLUSIVE else FeedFragment.FeedMode.ALL
                        applyFeedMode(this@UserFeedFragment, nextMode)
                    }
                })
            }

            // One page only, whose fragment is the feed built by TabsAdapter.getItem(0).
            pagerAdapter = StubAdapter(app, childFragmentManager, isOwnProfile, userId)
            viewPager!!.setAdapter(pagerAdapter)
        }
    }

    /**
     * Reports a fixed item id for its single page; FragmentPagerAdapter builds fragment tags from
     * getItemId, so applyFeedMode's lookup with getItemId(0) finds the feed here too.
     */
    open class StubAdapter(context: Context, fm: FragmentManager, isOwnProfile: Boolean, userId: Int) : TabsAdapter(context, fm, isOwnProfile, userId) {

        override fun getCount(): Int {
            return 1
        }

        override fun getItemId(position: Int): Long {
            val PROFILE_TEMPLATES_ID = 100001
            return PROFILE_TEMPLATES_ID.toLong()
        }
    }

    /**
     * Page 0 is the feed and page 1 the templates list; titles follow the same split.
     */
    open class TabsAdapter(val context: Context, fm: FragmentManager, val isOwnProfile: Boolean, val userId: Int) : FragmentPagerAdapter(fm) {
        override fun getPageTitle(position: Int): CharSequence? {
            return context.getString(if (position == 0) R.string.mixes_combos else R.string.mixes_temlates)
        }

        override fun getCount(): Int {
            return 2
        }

        override fun getItem(position: Int): Fragment {
            if (position == 1) {
                val fragment: Fragment
                // The own profile gets type ME with uid 0 rather than the real id.
                if (isOwnProfile) {
                    val type = UserEffectsFragment.Type.ME
                    if (type === UserEffectsFragment.Type.USER) {
                        throw IllegalArgumentException("feedType")
                    }
                    fragment = UserEffectsFragment()
                    val bundle = Bundle()
                    type.saveState(bundle)
                    bundle.putInt("android.intent.extra.UID", 0)
                    fragment.arguments = bundle
                } else {
                    // Another user's page needs a positive id; otherwise this throws when the
                    // pager creates the page.
                    if (userId < 1) {
                        throw IllegalArgumentException("userId")
                    }
                    fragment = UserEffectsFragment()
                    val bundle = Bundle()
                    UserEffectsFragment.Type.USER.saveState(bundle)
                    bundle.putInt("android.intent.extra.UID", userId)
                    fragment.arguments = bundle
                }
                return fragment
            }

            val fragment: Fragment
            // The own feed comes from newInstance with type ME; another user's feed gets type
            // USER, a null mode extra and the user id.
            if (isOwnProfile) {
                fragment = FeedFragment.newInstance(FeedFragment.FeedType.ME, null)
            } else {
                if (userId < 1) {
                    throw IllegalArgumentException("userId")
                }
                fragment = FeedFragment()
                val bundle = Bundle()
                FeedFragment.FeedType.USER.saveState(bundle)
                bundle.putParcelable(FeedFragment.FeedMode.EXTRA, null)
                bundle.putInt("android.intent.extra.UID", userId)
                fragment.arguments = bundle
            }
            return fragment
        }
    }

    companion object {
        @JvmField
        val TAG = UtilsCommon.makeLogTag(UserFeedFragment::class.java.getSimpleName())

        @JvmStatic
        fun applyFeedMode(fragment: UserFeedFragment, feedMode: FeedFragment.FeedMode?) {
            if (feedMode == fragment.mFeedMode) return

            val viewPager = fragment.viewPager
            val pagerAdapter = fragment.pagerAdapter

            if (viewPager != null && pagerAdapter != null) {
                // Marks the feed tab for a fresh report and clears its count. The report then
                // waits for the new mode's count from onFeedChanged instead of using the old
                // size; this call logs nothing.
                fragment.mTrackTabPosition = 0
                fragment.tabCounts.put(0, null)
                fragment.reportPendingTab()

                fragment.mFeedMode = feedMode

                // Finds the feed page already created by the pager through its item id; if that
                // page does not exist yet, the safe cast gives null and only mFeedMode changes.
                val t = Utils.findViewPagerFragment(fragment.childFragmentManager, fragment.viewPager, fragment.pagerAdapter!!.getItemId(0)) as? FeedFragment
                t?.setFeedMode(fragment.mFeedMode)

                fragment.updateTabState()
            }
        }
    }

}
