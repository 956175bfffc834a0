/*
 * Shows compositions for one hashtag, either as a single feed or as a two-tab pager. createIntent
 * packs the hashtag, celebrity settings, optional search URL, title and tab into the intent. On a
 * fresh start onCreate copies them into the saved fields. The fields then set the toolbar title
 * and pick the layout. A custom search URL, or a "best" or "recent" tab, gives a single
 * FeedFragment and hides the pager. Otherwise TagAdapter serves Best and Recent pages, and the
 * page listener tells the feed fragments when they gain or lose selection.
 */
package com.velvador.photostudio.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.velvador.photostudio.activities.portrait.CompositionTagActivityPortrait;
import com.velvador.photostudio.fragments.FeedFragment;
import com.velvador.photostudio.fragments.MainTabsFragment;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

import unnamed.PageSelectTask;
import unnamed.StringUtils;

public class CompositionTagActivity extends ToolbarActivity {

	/**
	 * The empty-string default only lasts until onCreate or restore assigns a value.
	 */
	@State
	public String mHashTag = "";
	@State
	public boolean mIsCelebMode;
	@State
	public String mCelebQuery;
	@State
	public String mCustomSearchUrl;
	@State
	public String mCustomTitle;
	@State
	public String mCustomTab;

	public static Intent newIntent(final Context context, final String hashtag) {
		// A plain hashtag screen: no celebrity mode, no custom URL, title or tab, so onCreate
		// shows the two-tab pager.
		return createIntent(context, hashtag, false, null, null, null, null);
	}

	public static Intent createIntent(final Context context, final String hashtag, final boolean is_celeb_mode, final String celeb_query, final String customSearchUrl, final String customTitle, final String customTab) {
		final Intent intent = new Intent(context, Utils.shouldHoldPortrait(context) ? CompositionTagActivityPortrait.class : CompositionTagActivity.class);

		// The key is "hash_tab", and onCreate must read the same spelling back.
		intent.putExtra("hash_tab", hashtag);
		intent.putExtra("is_celeb_mode", is_celeb_mode);
		intent.putExtra("celeb_query", celeb_query);
		intent.putExtra("custom_search_url", customSearchUrl);
		intent.putExtra("custom_title", customTitle);
		intent.putExtra("custom_tab", customTab);

		return intent;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final View appBarView = findViewById(R.id.app_bar_layout);
		if (appBarView != null) {
			// Zero elevation removes the app bar's shadow above the tab strip inflated below.
			appBarView.setElevation(0);
		}
		setContentBackgroundColor(R.attr.mainBgColor);
		final ViewGroup rootView;
		rootView = findViewById(R.id.content_frame);
		getLayoutInflater().inflate(R.layout.activity_composition_tag, rootView, true);
		if (savedInstanceState == null) {
			final Bundle extras = getIntent().getExtras();
			// With no extras there is nothing to show, so the screen closes before any title or
			// fragment setup.
			if (extras == null) {
				finish();
				return;
			}
			mHashTag = extras.getString("hash_tab");
			mIsCelebMode = extras.getBoolean("is_celeb_mode");
			mCelebQuery = extras.getString("celeb_query");
			mCustomSearchUrl = extras.getString("custom_search_url");
			mCustomTitle = extras.getString("custom_title");
			mCustomTab = extras.getString("custom_tab");
		}

		// A custom title wins. Otherwise the hashtag gets a leading '#' only if it lacks one:
		// "cats" becomes "#cats", and "#cats" stays as it is.
		String title = mCustomTitle;
		if (title == null) {
			if (mHashTag.startsWith("#")) {
				title = mHashTag;
			} else {
				title = StringUtils.newBuilder("#").append(mHashTag).toString();
			}
		}
		setToolbarTitle(title, 0);

		final ViewPager viewPager = findViewById(R.id.view_pager);
		final TabLayout tabLayout = findViewById(R.id.tabs);

		final boolean isCustomSearch = !TextUtils.isEmpty(mCustomSearchUrl);
		// Matching ignores case, so "Best" or "RECENT" also pick a single feed.
		final boolean customTab_best = "best".equalsIgnoreCase(mCustomTab);
		final boolean customTab_recent = "recent".equalsIgnoreCase(mCustomTab);

		// Precedence is URL, then best, then recent. For example, tab "best" with a non-empty URL
		// still gives a HASHTAG_URL feed.
		if (isCustomSearch || customTab_best || customTab_recent) {

			viewPager.setVisibility(View.GONE);
			tabLayout.setVisibility(View.GONE);

			final FragmentManager fm = getSupportFragmentManager();
			final String TAG = FeedFragment.TAG;
			// The instanceof check returns false for null too, so a feed is created on first start
			// or when the tag holds no FeedFragment. An existing one is kept.
			if (!(fm.findFragmentByTag(TAG) instanceof FeedFragment)) {
				Fragment ff;
				if (isCustomSearch) {
					final String url = mCustomSearchUrl;
					final String hashtag = mHashTag;
					ff = FeedFragment.newHashtagInstance(FeedFragment.FeedType.HASHTAG_URL, hashtag, url, mIsCelebMode, mCelebQuery);
				} else if (customTab_best) {
					ff = FeedFragment.newHashtagInstance(FeedFragment.FeedType.HASHTAG_BEST, mHashTag, null, mIsCelebMode, mCelebQuery);
				} else {
					ff = FeedFragment.newHashtagInstance(FeedFragment.FeedType.HASHTAG_RECENT, mHashTag, null, mIsCelebMode, mCelebQuery);
				}
				Bundle args = ff.getArguments();
				// newHashtagInstance might not set arguments, so a fresh Bundle stops the
				// forced-selection flag from being lost.
				if (args == null) {
					args = new Bundle();
				}
				// This flag is set on the single feed only. In pager mode, selection reaches the
				// feeds through the page listener instead.
				args.putBoolean("extra_force_page_selected", true);
				ff.setArguments(args);
				final FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.tag_root, ff, TAG);
				ft.commitAllowingStateLoss();
			}
		} else {
			final TagAdapter adapter = new TagAdapter(getSupportFragmentManager());
			final ViewPager.OnPageChangeListener viewPagerListener = new ViewPager.OnPageChangeListener() {

				// selectedListener is the page currently told it is selected. lastPosition is -1
				// until the first selection.
				public MainTabsFragment.OnPageSelectedListener selectedListener;
				public int lastPosition = -1;

				@Override
				public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
				}

				@SuppressWarnings("ConstantConditions")
				@Override
				public void onPageSelected(final int position) {
					// While the activity is inactive nothing is logged or notified, and
					// lastPosition is not updated either.
					if (UtilsCommon.isInactive(CompositionTagActivity.this)) {
						return;
					}
					final FeedFragment.FeedType type = adapter.feedTypes[position];
					AnalyticsEvent.logCompositionList(CompositionTagActivity.this, type, mHashTag);
					final Fragment fragment = Utils.findViewPagerFragment(getSupportFragmentManager(), viewPager, position);
					// If no listener is held yet but an earlier page was selected, that page's
					// fragment is recovered so it can still be deselected.
					if (selectedListener == null && lastPosition != -1) {
						final Fragment lastFragment = Utils.findViewPagerFragment(getSupportFragmentManager(), viewPager, lastPosition);
						if (lastFragment instanceof MainTabsFragment.OnPageSelectedListener) {
							selectedListener = (MainTabsFragment.OnPageSelectedListener) lastFragment;
						}
					}
					if (fragment instanceof MainTabsFragment.OnPageSelectedListener) {
						// Trace: page 0 is selected and becomes the listener. Page 1 is selected
						// next, so page 0 gets onPageDeselected, page 1 gets onPageSelected2, and
						// lastPosition becomes 1. Reselecting the same fragment skips the
						// deselect.
						if (selectedListener != null && selectedListener != fragment) {
							selectedListener.onPageDeselected();
						}
						selectedListener = (MainTabsFragment.OnPageSelectedListener) fragment;
						selectedListener.onPageSelected2();
					}
					lastPosition = position;
				}

				@Override
				public void onPageScrollStateChanged(final int state) {
				}
			};
			viewPager.addOnPageChangeListener(viewPagerListener);
			// The listener is attached before the adapter so no selection event after setAdapter
			// is missed.
			viewPager.setAdapter(adapter);
			// Posting defers the task until the pager has its adapter and onCreate has returned.
			viewPager.post(new PageSelectTask(this, viewPagerListener, viewPager));

			final Integer color;
			final Integer tintColor;
			// theme may be null, and then the tab strip keeps its layout colours.
			if (theme != null) {
				color = theme.toolbarColor;
				tintColor = theme.toolbarTintColor;
			} else {
				color = null;
				tintColor = null;
			}
			if (color != null) {
				tabLayout.setBackgroundColor(color);
			}
			if (tintColor != null) {
				// Unselected tabs use the tint with its alpha ANDed with 0xCC: an opaque
				// 0xFF336699 becomes 0xCC336699. The selected tab and indicator use the full tint.
				tabLayout.setTabTextColors(0xccffffff & tintColor, tintColor);
				tabLayout.setSelectedTabIndicatorColor(tintColor);
			}
			// This runs after setAdapter so the tabs take their labels from
			// TagAdapter.getPageTitle.
			tabLayout.setupWithViewPager(viewPager);

		}
	}

	public class TagAdapter extends FragmentPagerAdapter {

		/**
		 * Positions index this array: 0 is Best and 1 is Recent. The page listener's analytics
		 * type depends on this order.
		 */
		public final FeedFragment.FeedType[] feedTypes;

		public TagAdapter(final FragmentManager fm) {
			// 1: only the current fragment is resumed
			super(fm, 1);
			feedTypes = new FeedFragment.FeedType[] { FeedFragment.FeedType.HASHTAG_BEST, FeedFragment.FeedType.HASHTAG_RECENT };
		}

		@Override
		public int getCount() {
			return feedTypes.length;
		}

		@Override
		public CharSequence getPageTitle(final int position) {
			if (UtilsCommon.isInactive(CompositionTagActivity.this)) {
				// An inactive activity gets an empty label instead of resource lookups.
				return "";
			}
			final FeedFragment.FeedType type = feedTypes[position];
			switch (type) {
			case HASHTAG_BEST: {
				return getString(R.string.mixes_tab_best);
			}
			case HASHTAG_RECENT: {
				return getString(R.string.mixes_tab_recent);
			}
			}
			// This is reached only if feedTypes gains a type with no case above; getItem behaves
			// the same way.
			throw new IllegalArgumentException();
		}

		@Override
		public Fragment getItem(final int position) {
			// FragmentPagerAdapter calls this only when no fragment exists for the position, so
			// each new page uses the field values current at that time.
			final FeedFragment.FeedType type = feedTypes[position];
			switch (type) {
			case HASHTAG_BEST: {
				final String hashtag = mHashTag;
				return FeedFragment.newHashtagInstance(FeedFragment.FeedType.HASHTAG_BEST, hashtag, null, mIsCelebMode, mCelebQuery);
			}
			case HASHTAG_RECENT: {
				final String hashtag = mHashTag;
				return FeedFragment.newHashtagInstance(FeedFragment.FeedType.HASHTAG_RECENT, hashtag, null, mIsCelebMode, mCelebQuery);
			}
			}
			throw new IllegalArgumentException();
		}
	}

}
