/*
 * Hosts the main screen's tab pages in a non-swiping pager that follows the activity's bottom
 * navigation, with the tab list supplied by TabsLiveData. Each list update refills the adapter and
 * the menu, then applyTargetTab moves to the tab id held in mTargetTabId. selectTab is the common
 * path for changing pages: it moves the pager, gives the activity the tab id and tells listening
 * pages they were selected or left. A short debounce window keeps automatic selections out of tab
 * analytics.
 */
package com.velvador.photostudio.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.activities.MainActivity;
import com.velvador.photostudio.adapters.ConfiguredTabPageAdapter;
import com.velvador.photostudio.controls.BottomNavigationView;
import com.velvador.photostudio.controls.NonSwipeViewPager;
import com.velvador.photostudio.livedata.TabsLiveData;
import com.velvador.photostudio.models.Tab;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.ErrorHandler;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

import java.util.List;

public class MainTabsFragment extends ToolbarFragment {

	public static final String TAG = UtilsCommon.getTag(MainTabsFragment.class.getSimpleName());

	/**
	 * Tab id to switch to once tabs are loaded; -1 means none, and applyTargetTab resets it to -1
	 * after use.
	 */
	@State
	public int mTargetTabId = -1;

	/**
	 * Id of the tab in view when the view was destroyed or state saved; it seeds mTargetTabId when
	 * the view is created again.
	 */
	@State
	public int mLastTabId = -1;

	//region Props
	public NonSwipeViewPager viewPager;
	public ConfiguredTabPageAdapter tabAdapter;
	public BottomNavigationView bottomNavigation;
	public OnPageSelectedListener selectedPageListener;
	/**
	 * Uptime deadline before which selections are not logged. Long.MAX_VALUE means no window yet:
	 * isDebounceExpired then answers false once and drops it to 0, so later checks pass.
	 */
	public long debounceUntil = Long.MAX_VALUE;
	public final View.OnClickListener compositionClickListener
			= new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (UtilsCommon.isDead(MainTabsFragment.this)) {
				return;
			}
			Fragment fragment = getCurrentFragment();
			if (fragment instanceof CompositionFragment) {
				((CompositionFragment) fragment).showTutorial();
			}
		}
	};
	//endregion

	public Fragment getCurrentFragment() {
		if (viewPager != null && viewPager.getAdapter() != null) {
			long id = tabAdapter.getItemId(viewPager.getCurrentItem());
			return Utils.findViewPagerFragment(getChildFragmentManager(), viewPager, id);
		}
		return null;
	}

	public int currentTabIndex = -1;

	/**
	 * Maps currentTabIndex to a tab id, using the index itself when the adapter has no Tab for it
	 * (the same rule as applyTargetTab). With no adapter, or if the lookup throws, fallback is
	 * returned.
	 */
	public int getCurrentTabId(int fallback) {
		try {

			if (tabAdapter != null) {
				int i = currentTabIndex;
				Tab tab = tabAdapter.getTab(i);
				return (tab != null) ? tab.id : i;
			}
		} catch (Throwable tr) {
			Log.e(TAG, "#1752: Падение приложения во время работы", tr);
		}

		return fallback;
	}

	public final void selectTab(int index, boolean userSelected) {
		// Re-selecting the page already shown changes nothing; a user tap is only passed on as
		// onPageReselected.
		if ((currentTabIndex == index) && (viewPager.getCurrentItem() == index)) {
			if (userSelected) {
				Fragment fragment = getCurrentFragment();
				if (fragment instanceof MainTabsFragment.OnPageSelectedListener) {
					((OnPageSelectedListener) fragment).onPageReselected();
				}
			}
			return;
		}

		currentTabIndex = index;

		ErrorHandler.hideSnackbars();

		viewPager.setCurrentItem(index);
		onTabPageSelected(index);

		int tabId = getCurrentTabId(-1);
		// A selection made in the navigation itself is not pushed back to it; other selections
		// update its highlight.
		if (!userSelected && bottomNavigation != null) {
			bottomNavigation.setSelectedItem(currentTabIndex);
		}

		// Сохраняем позицию активной вкладки
		if (tabId != -1) {
			MainActivity activity = (MainActivity) getActivity();
			if (activity != null) {
				activity.setMTabId(tabId);
			}
		}
	}

	/**
	 * Returns false without selecting when dead, without a target or without tabs; with
	 * resetTimeout it also clears the debounce. Otherwise it selects the target or a fallback,
	 * starting the debounce first when resetTimeout is set.
	 */
	public final boolean applyTargetTab(boolean resetTimeout) {
		if (UtilsCommon.isDead(this) || mTargetTabId == -1) {
			if (resetTimeout) {
				debounceUntil = Long.MAX_VALUE;
			}
			return false;
		}

		if (tabAdapter == null || tabAdapter.getCount() == 0) {
			if (resetTimeout) {
				debounceUntil = Long.MAX_VALUE;
			}
			return false;
		}

		int firstTabId = Settings.getDefaultTab(getContext());
		int index = 0;
		for (int i = 0, length = tabAdapter.getCount(); i < length; i++) {
			int tabId;
			Tab tab = tabAdapter.getTab(i);
			tabId = (tab != null) ? tab.id : i;

			// Example: tab ids [3, 7, 9], default 7. For target 9, i=1 records index 1, then i=2
			// matches and position 2 is selected. For target 5, nothing matches, so index 1 is
			// selected after the loop; with no default present it stays 0.
			if (tabId == mTargetTabId) {
				index = -1; // Найдена точная вкладка

				if (resetTimeout) {
					startDebounce();
				}
				selectTab(i, false);

				break;
			}

			if (tabId == firstTabId) {
				index = i; // Может найдём номер вкладки позже?
			}
		}

		if (index >= 0) {
			// Точная вкладка не найдена, выбираем вкладку по умолчанию
			if (resetTimeout) {
				startDebounce();
			}
			selectTab(index, false);
		}

		mTargetTabId = -1;
		// selectTab returns early when the tab is already current, so this call makes sure the
		// activity and listener are notified either way.
		onTabPageSelected(currentTabIndex);

		return true;
	}

	/**
	 * A page that does not listen leaves selectedPageListener unchanged; reselecting the same
	 * listener calls onPageSelected2 again without a deselect.
	 */
	public final void onTabPageSelected(int index) {
		MainActivity activity = (MainActivity) getActivity();
		if (activity != null && tabAdapter != null) {
			activity.setupTab(tabAdapter.getTab(index), compositionClickListener);
		}

		Fragment fragment = getCurrentFragment();
		if (fragment instanceof MainTabsFragment.OnPageSelectedListener) {
			OnPageSelectedListener prev = selectedPageListener;
			if (prev != null && prev != fragment) {
				prev.onPageDeselected();
			}
			OnPageSelectedListener current = (OnPageSelectedListener) fragment;
			current.onPageSelected2();
			selectedPageListener = current;
		}
	}

	public final void startDebounce() {
		debounceUntil = SystemClock.uptimeMillis() + 500L;
	}

	public static boolean isDebounceExpired(MainTabsFragment f) {
		long current = SystemClock.uptimeMillis();
		// This check has a side effect on an unset deadline, so the order of calls matters.
		boolean allow = current > f.debounceUntil;
		if (f.debounceUntil == Long.MAX_VALUE) {
			f.debounceUntil = 0L;
		}
		return allow;
	}

	public static void updateBottomNavigation(MainTabsFragment f) {
		if (f.tabAdapter == null || f.bottomNavigation == null) {
			return;
		}

		int length = f.tabAdapter.getCount();
		BottomNavigationView.MenuItem[] menuItems
				= new BottomNavigationView.MenuItem[length];
		for (int i = 0; i < length; ++i) {
			int drawableId = R.drawable.ic_bottom_categories;
			Tab tab = f.tabAdapter.getTab(i);
			Uri iconUri = Utils.parseUriOrNull((tab != null) ? tab.theme.icon : null);

			tab = f.tabAdapter.getTab(i);
			String legacyId = ((tab != null) ? tab.legacyId : null);
			if ("popular".equals(legacyId)) {
				drawableId = R.drawable.ic_bottom_popular;
			} else if ("categories".equals(legacyId)) {
				drawableId = R.drawable.ic_bottom_categories;
			} else if ("promo_instagramapp".equals(legacyId)) {
				drawableId = R.drawable.ic_bottom_ig;
			} else if ("compositions".equals(legacyId)) {
				drawableId = R.drawable.ic_bottom_inspiration;
			} else if ("user_profile".equals(legacyId)) {
				drawableId = R.drawable.ic_bottom_profile;
			}

			menuItems[i] = new BottomNavigationView.MenuItem(
					drawableId,
					iconUri,
					f.tabAdapter.getPageTitle(i).toString().replace(' ', '\u00a0'));
		}
		f.bottomNavigation.setMenu(menuItems);
		f.bottomNavigation.setSelectedItem(f.currentTabIndex);
		f.bottomNavigation.requestLayout();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		onTabPageSelected(currentTabIndex);
	}

	@Nullable
	@Override
	public View onCreateView(
			@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState
	) {
		return inflater.inflate(R.layout.main_tabs_view_pager, container, false);
	}

	@Override
	public void onDestroyView() {
		// Passing the old mLastTabId as fallback keeps it when no current tab can be read.
		mLastTabId = getCurrentTabId(mLastTabId);

		viewPager.setAdapter(null);

		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		mLastTabId = getCurrentTabId(mLastTabId);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		final MainActivity activity = (MainActivity) requireActivity();
		// A target already set, for example restored from state, wins; after that the last shown
		// tab, then the default-tab setting.
		if (mTargetTabId == -1) {
			mTargetTabId = (mLastTabId != -1)
					? mLastTabId
					: Settings.getDefaultTab(activity);
		}

		bottomNavigation = activity.getBottomNavigation();

		viewPager = (NonSwipeViewPager) view.findViewById(R.id.non_swipe_view_pager);
		tabAdapter = new ConfiguredTabPageAdapter(activity, getChildFragmentManager());

		if (savedInstanceState != null) {
			startDebounce(); // После восстановления состояния выбор вкладки не логируется
		}

		bottomNavigation.setOnNavigationItemSelectedListener(
				new BottomNavigationView.OnNavigationItemSelectedListener() {

					@Override
					public boolean onItemSelected(int itemId, boolean userSelected) {
						if (UtilsCommon.isDead(MainTabsFragment.this)) {
							return false;
						}

						if (tabAdapter == null) {
							return false;
						}

						selectTab(itemId, userSelected);

						String legacyId = "undefined";
						if (tabAdapter != null) {
							Tab tab = tabAdapter.getTab(currentTabIndex);
							legacyId = (tab != null) ? tab.legacyId : null;
						}
						AnalyticsDeviceInfo.saveLastTab(activity, legacyId);
						if (isDebounceExpired(MainTabsFragment.this)) {
							if (!"hackathon".equals(legacyId)) {
								AnalyticsEvent.logTabSelected(activity, legacyId, AnalyticsEvent.CategorySelectedFrom.TAB.toString());
							}

							if ("user_profile".equals(legacyId)) {
								AnalyticsEvent.logOpenProfile(activity, true, 0, "tab", null);
							}
						}

						return false;
					}
				});

		new TabsLiveData(activity, "tab").observe(getViewLifecycleOwner(), new Observer<List<? extends Tab>>() {

			@Override
			public void onChanged(List<? extends Tab> list) {
				if (UtilsCommon.isEmpty(list) || (tabAdapter == null)) {
					return;
				}

				try {
					// Запоминаем текущую вкладку, чтобы вернуть её после обновления списка
					int tabId = (mTargetTabId == -1)
							? getCurrentTabId(-1)
							: -1;

					// Example: position 1 had id 7 and the new list has ids [2, 5, 7]; position 1
					// is now id 5, so 7 becomes the target and applyTargetTab moves to position 2.
					tabAdapter.setTabs(list);
					if (viewPager.getAdapter() != tabAdapter) {
						viewPager.setAdapter(tabAdapter, true);
					}
					updateBottomNavigation(MainTabsFragment.this);

					if (tabId != -1) {
						int currentTabId = getCurrentTabId(-1);
						if (tabId != currentTabId) {
							mTargetTabId = tabId;
						}
					}

					// While the debounce is unexpired or unset, the automatic selection restarts
					// it. When no target is applied, the activity and page are still refreshed for
					// the current position.
					if (!applyTargetTab(!isDebounceExpired(MainTabsFragment.this))) {
						onTabPageSelected(currentTabIndex);
					}
				} catch (Throwable tr) {
					tr.printStackTrace();
					AppHelpers.showError(getContext(), TAG, tr);
				}
			}
		});
	}

	public interface OnPageSelectedListener {

		void onPageDeselected();

		/**
		 * Вкладка стала активной
		 */
		void onPageSelected2();

		/**
		 * Пользователь выбрал текущую активную вкладку повторно
		 */
		void onPageReselected();
	}
}
