/*
 * Shows a two-page pager (profile login and history) tied to a tab strip, and logs an analytics
 * event when the history page is shown. The event needs two things: the selected position,
 * recorded by the page listener, and the history size, reported through onHistoryChanged.
 * Whichever of these arrives second triggers sendTabAnalytics. mLastTabPosition and
 * mTrackTabPosition are @State fields, so their values can go into the saved-state bundle, while
 * pendingPosition is kept only in memory.
 */
package com.velvador.photostudio.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.velvador.photostudio.activities.CompositionLoginActivity;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

public class LoginTabsFragment extends ToolbarFragment
        implements HistoryFragment.HistoryChangedListener {

    public static final String TAG = UtilsCommon.getTag(LoginTabsFragment.class.getSimpleName());

    /**
     * Position seen by the last page-selected callback; it starts at 0, so the first page never
     * counts as a change.
     */
    @State
    public int mLastTabPosition;

    /**
     * Position still waiting to be logged; null once logged or when nothing is pending, and 0 (the
     * profile page) is never logged.
     */
    @State
    public Integer mTrackTabPosition;

    public ViewPager viewPager;
    public TabLayout tabLayout;
    /**
     * Last history size passed to onHistoryChanged; it is never reset, so later switches to
     * history log at once with that size.
     */
    public Integer pendingPosition;

    public final void sendTabAnalytics() {
        // Example: the user opens page 1 before history reports its size, so mTrackTabPosition is
        // 1 but pendingPosition is null and nothing is sent; a later onHistoryChanged(5) sets it
        // to 5 and the event goes out with 5. Clearing mTrackTabPosition afterwards stops the same
        // selection being logged twice.
        if (mTrackTabPosition != null && mTrackTabPosition != 0 && pendingPosition != null) {
            AnalyticsEvent.logProfileTabSelected(
                    requireContext(),
                    AnalyticsEvent.ProfileTab.HISTORY,
                    true,
                    0,
                    pendingPosition,
                    null);
            mTrackTabPosition = null;
        }
    }

    @Override
    public void onHistoryChanged(int size) {
        if (UtilsCommon.isDead(this)) {
            return;
        }
        pendingPosition = size;
        sendTabAnalytics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_tabs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context context = requireContext();
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);

        TabsAdapter tabsAdapter = new TabsAdapter(context, getChildFragmentManager());
        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setAdapter(tabsAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if(UtilsCommon.isDead(LoginTabsFragment.this)){
                    return;
                }

                int oldPosition = mLastTabPosition;
                // Only a real change of page is tracked; repeated callbacks for the page already
                // recorded are ignored.
                if (oldPosition != position) {
                    mLastTabPosition = position;
                    mTrackTabPosition = position;

                    sendTabAnalytics();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Fixed two-page adapter. Position 0 is the profile login page and every other position maps
     * to history, both for titles and for pages.
     */
    public static class TabsAdapter extends FragmentPagerAdapter {

        private static final int COUNT = 2;
        public final Context context;

        public TabsAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        @Override
        public int getCount() {
            return COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return context.getString(
                    (position == 0) ? R.string.mixes_my_profile : R.string.history_title);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return CompositionLoginFragment.newInstance(
                        CompositionLoginActivity.From.ProfileTab,
                        -1L,
                        false,
                        false);
            }

            return HistoryFragment.newInstance();
        }
    }
}
