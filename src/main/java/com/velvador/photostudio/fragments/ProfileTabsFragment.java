/*
 * Hosts a pager with a feed tab, a collection tab and an optional history tab, shown in one of two
 * tab strips chosen by the new-profile flag. Child feeds and history report item counts through
 * onFeedChanged and onHistoryChanged into tabCounts, keyed by position 0, 1 and 2. A page change
 * or mode switch stores its position in mTrackTabPosition, and trackPendingTab logs one analytics
 * event once that tab's count is known. Reselecting tab 0 opens a popup that switches the live
 * first feed between ALL and EXCLUSIVE. Sticky bus events move the pager to tab 0 or 1, and a
 * loader supplies the strip's background color.
 */
package com.velvador.photostudio.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.velvador.photostudio.utils.AppHelpers;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.tabs.TabLayout;
import com.velvador.photostudio.activities.MainBaseActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.client.Profile;
import com.velvador.photostudio.controls.TabWithArrow;
import com.velvador.photostudio.events.ConfigLoadingStartEvent;
import com.velvador.photostudio.events.ShowCollectionsEvent;
import com.velvador.photostudio.events.ShowCreatedComboEvent;
import com.velvador.photostudio.fragments.FeedFragment.FeedMode;
import com.velvador.photostudio.fragments.FeedFragment.FeedType;
import com.velvador.photostudio.fragments.HistoryFragment.HistoryChangedListener;
import com.velvador.photostudio.loaders.ProfileTabsBgLoader;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.EventBusUtils;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

import java.util.HashMap;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.MenuDismissListener;
import android.text.Html;

/**
 * Profile screen with feed, collections and optional history tabs.
 */
public class ProfileTabsFragment extends ToolbarFragment implements FeedFragment.FeedChangedListener,
        LoaderManager.LoaderCallbacks<Integer>, HistoryChangedListener {

    public static final String TAG = UtilsCommon.makeTag(ProfileTabsFragment.class.getSimpleName());

    /**
     * Set in onViewCreated from ToolbarActivity.isNewProfileEnabled; when true, the mode popup can
     * open and the loaded background color is not applied.
     */
    public boolean useOldStyleTabs;

    /**
     * Turned on once the own feed reports a positive count and left unchanged while the mode is
     * EXCLUSIVE; it gates both the tab arrow position and the mode popup.
     */
    @State
    public boolean mFeedModeEnabled;

    /**
     * Mode of the first tab's feed; handed to the adapter when the view is created and changed
     * afterwards only through the popup menu.
     */
    @State
    public FeedMode mFeedMode = FeedMode.ALL;

    /**
     * Latest item count per tab position (0 own feed, 1 collection, 2 history); an absent or null
     * entry means the count is not known yet, which holds back analytics logging.
     */
    public final HashMap<Integer, Integer> tabCounts  = new HashMap<>(3);

    /**
     * Last selected pager position, kept in saved state so only a real change of page is queued
     * for logging.
     */
    @State
    public int mLastTabPosition;

    /**
     * Position whose selection still waits to be logged; null when nothing is pending.
     */
    @State
    public Integer mTrackTabPosition;

    /**
     * Read from the "tab_id" argument and passed to the background loader.
     */
    public int tabId;

    @Override
    public void onFeedChanged(FeedType feedType, int count) {
        if (UtilsCommon.isFragmentInactive(this)) return;

        // Every feed type other than ME is stored under position 1, the collection tab.
        tabCounts.put(feedType == FeedType.ME ? 0 : 1, count);

        // Logs a selection that was waiting for this count to arrive.
        trackPendingTab();

        final boolean update = (count > 0);
        // Example: the own feed reports 5 items while the flag is off and the mode is ALL, so the
        // flag turns on and the arrow redraws; in EXCLUSIVE mode the flag stays as it is, so an
        // empty exclusive feed keeps the menu reachable for switching back.
        if (feedType == FeedType.ME && update!= mFeedModeEnabled && mFeedMode != FeedMode.EXCLUSIVE) {
            mFeedModeEnabled = update;
            updateTabArrow();
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_tabs, container, false);
    }

    @Override
    public void onDestroy() {
        dismissPopupMenu();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Closes any open mode menu so it does not outlive the view it is anchored to.
        dismissPopupMenu();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds this fragment to the event bus so the @Subscribe handlers below can receive
        // events.
        EventBusUtils.bindToFragment(this);

        final Context appContext = requireContext();

        final Bundle args = getArguments();
        // Requires arguments; a null bundle from getArguments() would fail here.
        tabId = args.getInt("tab_id");

        viewPager = view.findViewById(R.id.view_pager);
        final boolean showHistory = Settings.isShowHistoryInProfile(appContext);

        // The adapter keeps the mode it is given here; later switches go straight to the live
        // FeedFragment instead.
        adapter = new TabsAdapter(appContext, getChildFragmentManager(), mFeedMode, showHistory);

        final boolean newProfile = ToolbarActivity.isNewProfileEnabled(getActivity());
        useOldStyleTabs = newProfile;

        view.findViewById(R.id.new_style_divider).setVisibility(View.GONE);
        // With newProfile true, old_style_tabs is hidden and tabs is shown; with false it is the
        // reverse.
        final int viewStub = !newProfile ? R.id.tabs : R.id.old_style_tabs;
        // hide the tab strip that is not used
        //noinspection ConstantConditions
        view.findViewById(viewStub).setVisibility(View.GONE);

        final int tabStub = !newProfile ? R.id.old_style_tabs : R.id.tabs;
        tabLayout = view.findViewById(tabStub);
        tabLayout.setVisibility(View.VISIBLE);

        // The arrow only exists for the new profile, and in that branch the color argument is
        // always null.
        tabArrow = newProfile ? new TabWithArrow(tabLayout, 0, !newProfile ? Color.WHITE : null) : null;

        tabLayout.setupWithViewPager(viewPager);
        viewPager.setAdapter(adapter);

        // open the collections tab when the activity asks for it
        final FragmentActivity activity = getActivity();
        // Only a MainBaseActivity can ask for a start tab; any other activity gives null and the
        // pager keeps its default page.
        if ((activity instanceof MainBaseActivity ? ((MainBaseActivity) activity).startFeedType : null)
                == FeedType.COLLECTION) {
            viewPager.setCurrentItem(1, false);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (UtilsCommon.isFragmentInactive(ProfileTabsFragment.this)) return;

                // Only a real change of page is stored and queued; if that tab's count has not
                // arrived, trackPendingTab leaves it pending.
                if (mLastTabPosition != position) {
                    // remember the selected tab
                    mLastTabPosition = position;

                    // track pending feed
                    mTrackTabPosition = position;
                    trackPendingTab();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (UtilsCommon.isFragmentInactive(ProfileTabsFragment.this) || (tabArrow == null)) return;

                final int position = tab.getPosition();
                // Passes the position while feed mode is enabled and -1 otherwise, the same rule
                // updateTabArrow applies.
                tabArrow.onTabSelected(mFeedModeEnabled ? position : -1);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (UtilsCommon.isFragmentInactive(ProfileTabsFragment.this) || (!useOldStyleTabs)) return;

                // The menu opens only on reselecting the first tab while feed mode is enabled and
                // the tab has a custom view to anchor to.
                if ((tab.getPosition() == 0) && mFeedModeEnabled) {
                    final View clickTarget = tab.getCustomView();
                    if (clickTarget != null) {
                        // Closes any earlier popup so at most one is held in popupMenu.
                        dismissPopupMenu();

                        final PopupMenu popup = new PopupMenu(appContext, clickTarget);

                        final Menu menu = popup.getMenu();
                        final CharSequence allDesign = appContext.getString(R.string.profile_all_combos);
                        final CharSequence originalDesign = appContext.getString(R.string.profile_original_combos);

                        final String selectedTemplate = "<font color='#05b0ff'>%s</font>";

                        // highlight the currently selected mode
                        final Spanned selectedTitle = Html.fromHtml(String.format(Locale.US,
                                selectedTemplate, mFeedMode == FeedMode.EXCLUSIVE ? originalDesign : allDesign));

                        // Item ids are the mode ordinals, which FeedMode.create maps back on
                        // click; the current mode's title is the highlighted one, so in ALL mode
                        // the first item shows colored text and the second plain text.
                        menu.add(Menu.NONE, FeedMode.ALL.ordinal(), Menu.NONE, mFeedMode == FeedMode.EXCLUSIVE ? allDesign : selectedTitle);
                        menu.add(Menu.NONE, FeedMode.EXCLUSIVE.ordinal(), Menu.NONE, mFeedMode == FeedMode.EXCLUSIVE ? selectedTitle : originalDesign);

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (UtilsCommon.isFragmentInactive(ProfileTabsFragment.this)) return false;

                                final FeedMode newMode = FeedMode.create(item.getItemId());
                                // Picking the mode already in use returns false and changes
                                // nothing.
                                if (newMode != mFeedMode) {
                                    mFeedMode = newMode;
                                    // Clearing the first tab's count makes the pending log below
                                    // wait until the feed reports under the new mode, so the
                                    // trackPendingTab call here logs nothing yet.
                                    tabCounts.put(0, null);

                                    mTrackTabPosition = 0;
                                    trackPendingTab();

                                    // Finds the live first-page fragment by item id 0 and switches
                                    // its mode in place.
                                    final Fragment pagerFragment = Utils.findViewPagerFragment(
                                            getChildFragmentManager(), viewPager, 0L);

                                    if (pagerFragment instanceof FeedFragment) {
                                        ((FeedFragment) pagerFragment).setFeedMode(mFeedMode);
                                    }
                                    updateTabArrow();
                                    return true;
                                }
                                return false;
                            }
                        });
                        popup.setOnDismissListener(new MenuDismissListener(ProfileTabsFragment.this));
                        popup.show();
                        // Kept so it can be dismissed when the view or fragment is destroyed or
                        // when config loading starts.
                        popupMenu = popup;
                    }
                }
            }
        });

        if (tabArrow != null) {
            tabArrow.updateTabViews();
        }
        updateTabArrow();

        final LoaderManager lm = LoaderManager.getInstance(this);
        // The same id is checked in onLoadFinished, so both numbers must stay equal.
        lm.initLoader(581631641, null, this);
    }

    /**
     * Does nothing until onViewCreated has set the view fields, or when tabArrow is null because
     * newProfile was false; after moving the arrow it sets the first tab's title back to the feed
     * title.
     */
    public final void updateTabArrow() {
        if ((tabArrow != null) && (viewPager != null) && (tabLayout != null)) {
            tabArrow.onTabSelected(mFeedModeEnabled ? viewPager.getCurrentItem() : -1);

            final TabLayout.Tab tabItem = tabLayout.getTabAt(0);
            if (tabItem != null) {
                tabItem.setText(R.string.mixes_combos);
            }
        }
    }

    /**
     * Logs the pending tab only once its count is known, then clears the pending position so each
     * selection is logged at most once. Example: choosing page 2 before history reports leaves the
     * position at 2, and the later onHistoryChanged call stores the count and logs a HISTORY event
     * with it.
     */
    public final void trackPendingTab() {
        // track pending feed
        if (mTrackTabPosition != null) {
            final Integer count = tabCounts.get(mTrackTabPosition);
            if (count != null) {
                final Context context = requireContext();
                final int userId = Profile.getUserId(context);
                // Only the feed tab reports a mode; the other tabs pass null.
                final FeedMode feedMode = (mTrackTabPosition == 0) ? mFeedMode : null;

                // Any position other than 0 and 1 maps to HISTORY.
                final AnalyticsEvent.ProfileTab tabType = (mTrackTabPosition == 0 ? AnalyticsEvent.ProfileTab.FEED
                        : (mTrackTabPosition == 1 ? AnalyticsEvent.ProfileTab.COLLECTION
                        : AnalyticsEvent.ProfileTab.HISTORY));

                AnalyticsEvent.logProfileTabSelected(context, tabType, true, userId, count, feedMode);
                mTrackTabPosition = null;
            }
        }
    }

    /**
     * Builds the child fragments for two or three pages; the history page exists only when
     * showHistory was true when the adapter was made.
     */
    public static class TabsAdapter extends FragmentPagerAdapter {
        public final Context context;
        public final boolean showHistory;
        public final FeedMode feedMode;

        public TabsAdapter(@NonNull Context context, FragmentManager fm, FeedMode feedMode, boolean showHistory) {
            super(fm);
            this.context = context;
            this.feedMode = feedMode;
            this.showHistory = showHistory;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title for position 0 matches the text updateTabArrow writes back on the first
            // tab.
            return context.getString(position == 0 ? R.string.mixes_combos :
                    (position == 1 ? R.string.profile_favourites : R.string.history_title));
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // first two tabs are feeds, the third one is history
            if (position == 0) {
                return FeedFragment.newInstance(FeedType.ME, feedMode);
            } else if (position == 1) {
                return FeedFragment.newInstance(FeedType.COLLECTION, null);
            } else {
                return HistoryFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            return showHistory ? 3 : 2;
        }
    }

    public TabLayout tabLayout;
    public TabWithArrow tabArrow;
    public PopupMenu popupMenu;
    public ViewPager viewPager;
    public TabsAdapter adapter;

    /**
     * Does nothing when no popup is held; clearing the field keeps a second call from dismissing
     * the same popup again.
     */
    public void dismissPopupMenu() {
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handle(ConfigLoadingStartEvent event) {
        if (!UtilsCommon.isFragmentInactive(this)) {
            dismissPopupMenu();
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(ShowCollectionsEvent event) {
        if (!UtilsCommon.isFragmentInactive(this)) {
            // Removes the sticky event before acting so a later registration does not receive it
            // again; while the fragment is inactive the event stays posted.
            EventBus.getDefault().removeStickyEvent(event.getClass());

            viewPager.setCurrentItem(1, false);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void handle(ShowCreatedComboEvent event) {
        if (!UtilsCommon.isFragmentInactive(this)) {
            EventBus.getDefault().removeStickyEvent(event.getClass());

            viewPager.setCurrentItem(0, false);
        }
    }

    @Override
    public void onHistoryChanged(int count) {
        if (UtilsCommon.isFragmentInactive(this)) return;

        tabCounts.put(2, count);

        trackPendingTab();
    }

    @Override
    public Loader<Integer> onCreateLoader(int id, Bundle args) {
        return new ProfileTabsBgLoader(getContext(), tabId);
    }

    @Override
    public void onLoadFinished(Loader<Integer> loader, Integer result) {
        if (UtilsCommon.isFragmentInactive(this)) return;

        if (loader.getId() == 581631641) {
            if (UtilsCommon.isFragmentInactive(this)) return;

            if (tabLayout != null && !useOldStyleTabs) {
                Drawable bgDrawable = tabLayout.getBackground();
                // A null result falls back to the theme's surface color, or white if that
                // attribute cannot be resolved.
                if (result == null) {
                    result = MaterialColors.getColor(requireContext(), R.attr.colorSurface, Color.WHITE);
                }
                // Sets the color when the strip has no background or has a plain color that
                // differs; any other kind of drawable is left alone.
                if (bgDrawable == null || (bgDrawable instanceof ColorDrawable
                        && ((ColorDrawable) bgDrawable).getColor() != result)) {
                    tabLayout.setBackgroundColor(result);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Integer> loader) {
    }
}
