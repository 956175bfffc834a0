/*
 * Hosts the composition feed as a tabbed ViewPager of FeedFragment pages, with a tags strip, an
 * optional image, GIF or video top banner, a create-combo button from the activity layout and a
 * first-run tutorial popup. onViewCreated wires everything up. When mPage is SERVER, the adapter
 * is attached only after the default-feed request picks a concrete FeedType. Page selection runs
 * from the pager listener into onPageSelected2, which reads the current FeedFragment's load result
 * to set feedActive. feedActive, showTagsInFeed and hasTopBanner together drive updateLayout and
 * the toolbar help icon, and settings changes reach the fragment through EventBus and onStart via
 * applySettings.
 */
package com.velvador.photostudio.fragments;

import Jama.util.Maths;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.exoplayer2.ui.PlayerView;
import com.velvador.photostudio.utils.AppHelpers;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.velvador.photostudio.activities.ConstructorActivity;
import com.velvador.photostudio.activities.MainActivity;
import com.velvador.photostudio.activities.MainBaseActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.adapters.groups.TypedContentAdapter;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.client.CompositionAPI.DefaultFeed;
import com.velvador.photostudio.client.RestClient;
import com.velvador.photostudio.controls.tutorial.FeedStartTutorialLayout;
import com.velvador.photostudio.events.ConfigLoadingEndEvent;
import com.velvador.photostudio.events.ConfigSettingsChangedEvent;
import com.velvador.photostudio.fragments.FeedFragment.FeedType;
import com.velvador.photostudio.models.LinkModel;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.ErrorHandler;
import com.velvador.photostudio.utils.EventBusUtils;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.video.VideoPlayerManager;
import com.velvador.photostudio.utils.video.VideoProxy;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.gif.GifDrawable;
import com.velvador.stickers.utils.GlideUtils;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

import java.util.ArrayList;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import unnamed.ArgumentsUtils;
import unnamed.TopBannerClickListener;
import unnamed.TutorialDismissListener;
import androidx.appcompat.widget.TooltipCompat;

public class CompositionFragment extends ToolbarFragment implements MainTabsFragment.OnPageSelectedListener, TypedContentAdapter.OnImageLoadedCallback
{
	static
	{
		UtilsCommon.makeLogTag(CompositionFragment.class.getSimpleName());
	}

	/**
	 * Shared by the tags and top-banner slide animators so both ease out the same way.
	 */
	public static final Interpolator animInterpolator = new LinearOutSlowInInterpolator();

	/**
	 * Saved across recreation by Icepick. The initial value is whatever the static serverFeedType
	 * holds when the instance is built, so after a default-feed response it may already be a
	 * concrete type instead of SERVER.
	 */
	@State public FeedType mPage = serverFeedType;

	/**
	 * The button is looked up in the activity layout rather than this fragment's view, which is
	 * why onDestroyView hides it explicitly.
	 */
	public FloatingActionButton createComboFab;
	public ViewPager viewPager;
	public FeedAdapter feedAdapter;

	public View tagsContainer;
	/**
	 * Tracks the last requested slide state, so setTagsVisible can skip repeated calls with the
	 * same value.
	 */
	public boolean tagsVisible;
	public ViewPropertyAnimatorCompat tagsAnimator;

	/**
	 * The page that last received onPageSelected2, kept so it can be sent onPageDeselected when
	 * another page takes over.
	 */
	@Nullable public MainTabsFragment.OnPageSelectedListener currentListener;

	public View topBanner;
	public ImageView topBannerImage;
	public PlayerView topBannerVideo;

	public VideoPlayerManager videoPlayer;

	public LinkModel topBannerLink;
	public ViewPropertyAnimatorCompat topBannerAnimator;
	public boolean topBannerVisible;

	public boolean hasTopBanner; // top-banner exist in config
	public boolean showTagsInFeed; // show tags in feed settings
	public boolean feedActive; // feed activity status (not settings)

	/**
	 * Set once any feed image has loaded successfully; showTutorialIfNeeded waits for it so the
	 * tutorial has real items to point at.
	 */
	public boolean contentInfoShowed = false;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_feed_tabs, container, false);
		return view;
	}

	@Override
	public void onDestroyView()
	{
		// The button belongs to the activity and outlives this view, so it is hidden here to keep
		// it from staying on screen over other content.
		if(createComboFab != null)
		{
			createComboFab.setVisibility(View.GONE);
		}

		super.onDestroyView();
	}

	/**
	 * Stops showTutorialIfNeeded from queuing tutorialRunnable with the activity more than once
	 * while the web banner is up.
	 */
	public boolean tutorialScheduled = false;

	@Override
	public void onResume()
	{
		super.onResume();
		// An open tutorial popup is dismissed while MainActivity's web banner is still showing,
		// and is shown again through a runnable once the banner stops. The runnable runs at once
		// if the banner is already stopped; otherwise it is stored as the activity's pending
		// action.
		if(tutorialPopup != null)
		{
			FragmentActivity activity = getActivity();
			boolean hideAllowed = (activity instanceof MainActivity) && !((MainActivity) activity).getMWebBannerStopped();
			if(hideAllowed)
			{
				tutorialPopup.dismiss();

				if(activity instanceof MainActivity)
				{
					MainActivity mainActivity = (MainActivity) activity;
					Runnable showRunnable = new Runnable()
					{
						@Override
						public void run()
						{
							// The runnable may fire after the fragment is gone, so it checks again
							// before touching views.
							if(UtilsCommon.isFragmentDead(CompositionFragment.this))
							{
								// Ignore on fragment destroy
								return;
							}

							showTutorial();
						}
					};
					if(!mainActivity.runIfBannerStopped(showRunnable))
					{
						mainActivity.setPendingAction(showRunnable);
					}
				}
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Re-reads banner and tags settings every start, so changes made while the fragment was
		// stopped are applied before it becomes visible.
		applySettings(requireContext());
	}

	/**
	 * Static and mutable: the default-feed callback overwrites it with the server's chosen type,
	 * so later instances start directly on that type without a new request.
	 */
	public static FeedType serverFeedType = FeedType.SERVER;
	/**
	 * Used when the default-feed request fails, returns an error or names an unknown type.
	 */
	public static final FeedType fallbackFeedType = FeedType.BEST;

	@Override
	public void onViewCreated( View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Listener managed by Fragment
		EventBusUtils.bindToFragment(this);

		final Context context = requireContext();
		ToolbarActivity activity = (ToolbarActivity) requireActivity();

		// Take the initial page from the host activity
		if(savedInstanceState == null)
		{
			FragmentActivity hostActivity = getActivity();

			// Only a fresh start reads the host's startFeedType; after recreation mPage already
			// holds the Icepick-restored value. A null or non-MainBaseActivity host falls back to
			// serverFeedType.
			FeedType pageType = (hostActivity instanceof MainBaseActivity)? ((MainBaseActivity) hostActivity).startFeedType : null;
			boolean unknownPage = (pageType == null);

			mPage = unknownPage? serverFeedType : pageType;
		}

		createComboFab = (FloatingActionButton) activity.findViewById(R.id.create_combo_fab);
		if(createComboFab != null)
		{
			// Visibility follows the constructor-UI setting; handle(ConfigLoadingEndEvent) updates
			// it again when the config changes.
			boolean fabVisible = Settings.isShowConstructorNewUiFeed(context);
			createComboFab.setVisibility(fabVisible? View.VISIBLE : View.GONE);
			createComboFab.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick( View clickedView)
				{
					// Clicks are dropped while the fragment is dead or recently paused, to avoid
					// launching the constructor twice or from a closing screen.
					if(UtilsCommon.isFragmentDead(CompositionFragment.this) || isRecentlyPaused())
					{
						// Do not respond on user events while fragment is destroyed or clicks are blocked
						return;
					}

					markLaunched();

					AnalyticsEvent.logComboBuilderOpened(context, "feed", null);

					startActivity(ToolbarActivity.withThemeExtra(getActivity(), ConstructorActivity.createIntent(context)));
				}
			});

			TooltipCompat.setTooltipText(createComboFab, context.getString(R.string.feed_tutorial_create));
		}

		viewPager = view.findViewById(R.id.view_pager);

		// The adapter is created here but attached to the pager only once the feed type is known,
		// either right away or in the default-feed callback.
		feedAdapter = new FeedAdapter(context, getLifecycle(), getChildFragmentManager());

		final TabLayout tabs = view.findViewById(R.id.tabs);
		tabs.setupWithViewPager(viewPager);

		// On a fresh start this is 0, so every page selection is logged. After recreation,
		// selections within 500 ms of this point (for example the pager restoring its position)
		// skip analytics: created at uptime 10000, a selection at 10300 is not logged.
		final long ignoreUntil = (savedInstanceState == null)? 0 : (SystemClock.uptimeMillis() + 500);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			// Index of the previous selection, used to recover the old page's listener when
			// currentListener is lost; -1 until the first selection.
			private int lastPosition = -1;

			private Runnable pendingRunnable;

			@Override
			public void onPageScrollStateChanged( int state)
			{

			}

			@Override
			public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageSelected( int position)
			{
				if(UtilsCommon.isFragmentDead(CompositionFragment.this) || viewPager == null || feedAdapter == null)
				{
					// Ignore on fragment destroy
					return;
				}

				// Switching tabs always slides the tags and banner back into view.
				setTagsVisible(true);
				setTopBannerVisible(true);

				Fragment fragment = getCurrentFragment();
				// If currentListener is unset after an earlier selection, the previous page's
				// fragment is looked up by its old position so it can still be deselected.
				if(currentListener == null && lastPosition != -1)
				{
					// Take the listener of the previously selected page
					Fragment newFragment = Utils.findViewPagerFragment(getChildFragmentManager(), viewPager, lastPosition);
					if(newFragment instanceof MainTabsFragment.OnPageSelectedListener)
					{
						currentListener = (MainTabsFragment.OnPageSelectedListener) newFragment;
					}
				}

				if(fragment instanceof MainTabsFragment.OnPageSelectedListener)
				{
					// The old listener is deselected only if it is a different fragment, so
					// re-selecting the same page does not deselect and reselect it.
					if(currentListener != null && currentListener != fragment)
					{
						// Deselect old fragment
						currentListener.onPageDeselected();
					}

					// Select new fragment
					MainTabsFragment.OnPageSelectedListener listener = (MainTabsFragment.OnPageSelectedListener) fragment;
					listener.onPageSelected2();
					currentListener = listener;
				}

				ErrorHandler.hideSnackbars();

				// Selected this page
				onPageSelected2();

				// Debounces the analytics log: each new selection cancels the pending one, so
				// swiping quickly through three tabs inside one second logs only the last.
				viewPager.removeCallbacks(pendingRunnable);
				pendingRunnable = null;

				final FeedType type = feedAdapter.getFeedType(position);

				if(SystemClock.uptimeMillis() > ignoreUntil)
				{
					pendingRunnable = new Runnable()
					{
						@Override
						public void run()
						{
							if(UtilsCommon.isFragmentDead(CompositionFragment.this))
							{
								// Ignore on fragment destroy
								return;
							}

							AnalyticsEvent.logCompositionList(context, type, null);
						}
					};
					viewPager.postDelayed(pendingRunnable, 1000L);
				}

				lastPosition = position;
			}
		});

		// SERVER is a placeholder meaning the server decides the start tab; the request URL comes
		// from settings when set, otherwise the client's default endpoint is used.
		if(mPage == FeedType.SERVER)
		{
			CompositionAPI compositionAPI = RestClient.getClient(context);
			String defaultUrl = Settings.getFeedDefaultUrl(context);
			Call<DefaultFeed> defaultFeedCall = TextUtils.isEmpty(defaultUrl)? compositionAPI.defaultFeed() : compositionAPI.defaultFeed(defaultUrl);


			defaultFeedCall.enqueue(new Callback<DefaultFeed>()
			{
				private void applyFeedType( FeedType feedName)
				{
					// A response that arrives after the fragment is gone still updates the static
					// type, so the next instance starts on it, but no views are touched.
					if(UtilsCommon.isFragmentDead(CompositionFragment.this))
					{
						// Not attached fragment - update serverFeedType for future use
						serverFeedType = feedName;
						return;
					}

					viewPager.setAdapter(feedAdapter);

					// Update static var
					serverFeedType = feedName;

					// mPage is replaced only while it is still the placeholder, so a page the user
					// already moved to is kept.
					if(mPage == FeedType.SERVER)
					{
						// Change type for the page
						mPage = feedName;

						// Select item the same as requested
						selectFeedType(mPage);
					}

					onPageSelected2();
				}

				@Override
				public void onResponse( Call<DefaultFeed> call, Response<DefaultFeed> response)
				{
					FeedType feedName = fallbackFeedType;
					Context context = getContext();
					// The body is parsed only when there is a context and handleResponseError
					// returns true; otherwise feedName stays at the fallback.
					if(context != null && ErrorHandler.handleResponseError(context, response))
					{
						DefaultFeed defaultFeed = response.body();
						try
						{
							// The type string is upper-cased with Locale.US so the enum lookup
							// does not depend on the device locale: "trending" becomes TRENDING. A
							// null body or type, or an unknown name, throws; the exception is
							// reported and the fallback is kept.
							feedName = FeedType.valueOf(defaultFeed.type.toUpperCase(Locale.US));
						}
						catch(Throwable ignored)
						{
							AnalyticsUtils.reportException(ignored, context);
							ignored.printStackTrace();
						}
					}

					applyFeedType(feedName);
				}

				@Override
				public void onFailure( Call<DefaultFeed> call, Throwable t)
				{
					applyFeedType(fallbackFeedType);
				}
			});
		}
		else
		{
			viewPager.setAdapter(feedAdapter);
			selectFeedType(mPage);
		}

		// Stores the banner link and derives the flag from it in one step; applySettings later
		// compares against this flag to detect changes.
		hasTopBanner = (topBannerLink = Settings.getFeedTopBannerLinkModel(context)) != null;
		showTagsInFeed = Settings.isShowTagsInFeeds(context);

		topBanner = view.findViewById(R.id.feed_top_banner);
		topBannerImage = view.findViewById(R.id.feed_top_banner_image);
		topBannerVideo = view.findViewById(R.id.feed_top_banner_video);
		topBanner.setOnClickListener(new TopBannerClickListener(this, activity));

		loadTopBanner();

		topBannerAnimator = null;
		tagsAnimator = null;
		tagsVisible = true;

		tagsContainer = view.findViewById(R.id.tags_container);
		// After recreation the child fragment manager may already hold the restored tags fragment,
		// so a new one is added only when none is found by tag.
		if(!(getChildFragmentManager().findFragmentByTag(TagsListFragment.TAG) instanceof TagsListFragment))
		{
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.add(R.id.tags_container, TagsListFragment.newInstance(null), TagsListFragment.TAG);
			transaction.commitAllowingStateLoss();
		}

		// feedActive is still false at this point, so the tags strip and banner start hidden until
		// showFeed runs.
		updateLayout();

		// The arguments can mark this tab as already selected in the parent, in which case
		// selection handling runs right away instead of waiting for a callback.
		if(ArgumentsUtils.isPageSelected(getArguments()))
		{
			onPageSelected2();
		}
	}

	@Override
	public void onImageLoaded( RecyclerView.ViewHolder holder, long position, boolean success)
	{
		if(!success)
		{
			return;
		}

		// Set before the dead check, so the flag is kept even when no tutorial can be shown now.
		contentInfoShowed = true;

		if(UtilsCommon.isFragmentDead(this))
		{
			// Ignore on fragment destroy
			return;
		}

		showTutorialIfNeeded(requireActivity());
	}

	@Override
	public void onPageDeselected()
	{
		// A deselected page must not replay a deferred selection when its feed later reports it
		// has loaded.
		pendingRefresh = false;

		// Update state for current fragment
		Fragment fragment = getCurrentFragment();
		if(fragment instanceof FeedFragment)
		{
			((FeedFragment) fragment).onPageDeselected();
		}
	}

	public boolean pendingRefresh;

	@Override
	public void onPageSelected2()
	{
		if(UtilsCommon.isFragmentDead(this))
		{
			// Ignore on fragment destroy
			return;
		}

		// loadSucceeded acts as a three-state result: null means still loading and changes
		// nothing, true shows the feed, and false marks it inactive and hides the tags and banner.
		Fragment fragment = getCurrentFragment();
		if(fragment instanceof FeedFragment)
		{
			currentListener = (MainTabsFragment.OnPageSelectedListener) fragment;

			final FeedFragment feedFragment = (FeedFragment) fragment;

			feedFragment.onPageSelected2();

			Boolean getArgument = feedFragment.loadSucceeded;
			if(getArgument != null)
			{
				if(getArgument)
				{
					showFeed();
				}
				else
				{
					feedActive = false;
					updateLayout();
					updateToolbarState();
				}
			}
		}
		else
		{
			// No FeedFragment yet (for example before the adapter is attached), so showFeed will
			// rerun this method once the feed reports it is ready.
			pendingRefresh = true;
		}

		updateToolbarState();
	}

	@Override
	public void onPageReselected()
	{
		if(UtilsCommon.isFragmentDead(this))
		{
			// Ignore on fragment destroy
			return;
		}

		Fragment fragment = getCurrentFragment();
		if(fragment instanceof FeedFragment)
		{
			((FeedFragment) fragment).onPageReselected();
		}
	}

	/**
	 * Slides the tags strip instead of changing its visibility, so its layout space and
	 * updateLayout's GONE/VISIBLE state stay apart from this animation.
	 */
	public void setTagsVisible( boolean tagsVisible)
	{
		if(tagsContainer == null || this.tagsVisible == tagsVisible)
		{
			// Ignore if not initialized or not changed
			return;
		}

		this.tagsVisible = tagsVisible;

		ViewPropertyAnimatorCompat animator = tagsAnimator;
		// One animator per view is reused; a running animation is cancelled before the new target
		// is set, so quick toggles don't fight.
		if(animator == null)
		{
			animator = ViewCompat.animate(tagsContainer);
			animator.setDuration(200);
			animator.setInterpolator(animInterpolator);
		}
		else
		{
			animator.cancel();
		}

		tagsAnimator = animator;
		// Hiding moves the strip up by its own height: with a 120 px tall strip the target is
		// -120.
		animator.translationY(tagsVisible? 0 : -tagsContainer.getHeight());
		animator.start();
	}

	public void setTopBannerVisible( boolean topBannerVisible)
	{
		if(topBanner == null || this.topBannerVisible == topBannerVisible)
		{
			// Ignore if not initialized or not changed
			return;
		}

		this.topBannerVisible = topBannerVisible;

		ViewPropertyAnimatorCompat animator = topBannerAnimator;
		if(animator == null)
		{
			animator = ViewCompat.animate(topBanner);
			animator.setDuration(200);
			animator.setInterpolator(animInterpolator);
		}
		else
		{
			animator.cancel();
		}

		topBannerAnimator = animator;
		// The banner sits below the tags strip, so hiding it moves it up by both heights, for
		// example 168 + 120 = 288 px.
		animator.translationY(topBannerVisible? 0 : (-topBanner.getHeight() - tagsContainer.getHeight()));
		animator.start();
	}

	@Nullable
	public FeedType getCurrentFeedType()
	{
		// Returns null while the page is still the SERVER placeholder or before the pager and
		// adapter exist.
		return (mPage == FeedType.SERVER || feedAdapter == null || viewPager == null)? null : feedAdapter.getFeedType(viewPager.getCurrentItem());
	}

	@Nullable
	public Fragment getCurrentFragment()
	{
		// Resolves the live page fragment for the current pager index through the child fragment
		// manager; null until an adapter is attached.
		return (viewPager == null || viewPager.getAdapter() == null)? null : Utils.findViewPagerFragment(getChildFragmentManager(), viewPager, viewPager.getCurrentItem());
	}

	/**
	 * Collects screen rectangles of FX items among the first visible feed positions for the
	 * tutorial to highlight, and hides the tags strip when it overlaps any of them. Returns null
	 * when there is no live FeedFragment with a layout manager, and an empty list when no item
	 * qualifies.
	 */
	@Nullable
	public final ArrayList<Rect> getFxItemRects()
	{
		ArrayList<Rect> items = null;
		Fragment fragment = getCurrentFragment();

		if(fragment instanceof FeedFragment)
		{
			FeedFragment feedFragment = (FeedFragment) fragment;
			if(!UtilsCommon.isFragmentDead(feedFragment) && feedFragment.layoutManager != null)
			{
				int[] positions = feedFragment.layoutManager.findFirstVisibleItemPositions(null);
				items = new ArrayList<>(2);

				for(int pos : positions)
				{
					RecyclerView.ViewHolder holder = feedFragment.recyclerView.findViewHolderForAdapterPosition(pos);
					// Only FX document holders count; any other view type at that position is
					// skipped.
					if(!(holder instanceof TypedContentAdapter.FxDocItemHolder))
					{
						// Skip wrong items
						continue;
					}

					View view = feedFragment.layoutManager.findViewByPosition(pos);
					if(view == null || view.getWidth() == 0 || view.getHeight() == 0)
					{
						// Ignore invalid rect
						continue;
					}

					Rect rect = new Rect();
					view.getGlobalVisibleRect(rect);

					items.add(rect);
				}
			}
		}

		// Overlap is checked in global coordinates, the same space getGlobalVisibleRect gives for
		// both the items and the strip.
		if(tagsVisible && !UtilsCommon.isCollectionEmpty(items))
		{
			// Hide tags if they cover any item
			Rect rect = new Rect();
			tagsContainer.getGlobalVisibleRect(rect);

			for(Rect itemRect : items)
			{
				if(Rect.intersects(itemRect, rect))
				{
					setTagsVisible(false);
					break;
				}
			}
		}

		return items;
	}

	/**
	 * Shows the configured banner as a video, a GIF or a still image, picked by the URL's file
	 * extension; nothing happens if the views aren't bound, no banner is configured or the URL
	 * doesn't parse.
	 */
	public void loadTopBanner()
	{
		if(topBannerImage == null || topBannerVideo == null || !hasTopBanner)
		{
			return;
		}

		String bannerUrl = Settings.getFeedTopBannerUrl(requireContext());
		Uri uri = Utils.parseUriOrNull(bannerUrl);
		if(UtilsCommon.isUriEmpty(uri))
		{
			return;
		}

		RequestManager glideManager = Glide.with(this);

		String url = AppHelpers.getExtension(uri);
		boolean isVideo = AppHelpers.isVideoExtension(url);

		// Any earlier player is released before the new type is chosen, so switching from a video
		// to an image banner does not leave a player running.
		if(videoPlayer != null)
		{
			videoPlayer.release();
			videoPlayer = null;
		}

		if(isVideo)
		{
			Context context = requireContext();

			topBannerVideo.setVisibility(View.VISIBLE);

			// A non-empty proxy URL replaces the original, so playback goes through the video
			// proxy.
			String cachedUrl = VideoProxy.getProxyUrl(context, uri.toString());
			if(!TextUtils.isEmpty(cachedUrl))
			{
				// Use proxied URL if available
				uri = Utils.parseUriOrNull(cachedUrl);
			}

			// The player gets the fragment lifecycle, tying it to the fragment's lifecycle state.
			videoPlayer = new VideoPlayerManager(getLifecycle(), context, topBannerVideo, uri, 0.0f, null);

			// Clear the still image
			glideManager.clear(topBannerImage);
			return;
		}

		// Hide VideoView
		topBannerVideo.setVisibility(View.GONE);

		if(AppHelpers.isGifExtension(url))
		{
			// DiskCacheStrategy.DATA caches the downloaded source bytes, so the banner is not
			// fetched again on later loads.
			glideManager.as(GifDrawable.class).load(uri).diskCacheStrategy(DiskCacheStrategy.DATA).into(topBannerImage);
		}
		else
		{
			RequestBuilder<?> asBitmap = GlideUtils.load(glideManager, uri).dontAnimate().dontTransform();
			asBitmap.diskCacheStrategy(DiskCacheStrategy.DATA).into(topBannerImage);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void handle( ConfigLoadingEndEvent event)
	{
		if(UtilsCommon.isFragmentDead(this))
		{
			// Ignore event for destroyed fragment
			return;
		}

		// Only a config that actually changed re-reads the FAB setting.
		if(event.configChanged && createComboFab != null)
		{
			boolean showMyFab = Settings.isShowConstructorNewUiFeed(requireContext());

			createComboFab.setVisibility(showMyFab? View.VISIBLE : View.GONE);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void handle( ConfigSettingsChangedEvent event)
	{
		if(UtilsCommon.isFragmentDead(this))
		{
			// Ignore event for destroyed fragment
			return;
		}

		applySettings(requireContext());
	}

	public void updateLayout()
	{
		if(UtilsCommon.isFragmentDead(this))
		{
			// Ignore event for destroyed fragment
			return;
		}

		if(tagsContainer == null)
		{
			// Views not initialized, skip action
			return;
		}

		// Both the tags strip and the banner need an active feed on top of their own setting.
		boolean tagsVisibility = feedActive && showTagsInFeed;
		tagsContainer.setVisibility(tagsVisibility? View.VISIBLE : View.GONE);

		boolean bannerVisibility = feedActive && hasTopBanner;
		topBanner.setVisibility(bannerVisibility? View.VISIBLE : View.GONE);

		if(bannerVisibility)
		{
			Resources res = getResources();

			ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) topBanner.getLayoutParams();
			// The banner is placed below the tabs, plus the tags strip when tags are shown.
			layout.topMargin = res.getDimensionPixelOffset(R.dimen.tabs_height) + (showTagsInFeed? res.getDimensionPixelOffset(R.dimen.tags_list_height) : 0);
			// Height keeps a 640:100 ratio to the screen width, with integer division: 1080 px
			// wide gives 108000 / 640 = 168 px.
			layout.height = (res.getDisplayMetrics().widthPixels * 100 / 640);

			topBanner.setLayoutParams(layout);
		}
	}

	/**
	 * Each setting is applied only when it differs from the cached flag, so repeated config events
	 * don't restart animations or reload the banner.
	 */
	public void applySettings( Context context)
	{
		topBannerLink = Settings.getFeedTopBannerLinkModel(context);
		boolean hasBanner = (topBannerLink != null);

		boolean isTagsVisible = Settings.isShowTagsInFeeds(context);
		if(showTagsInFeed != isTagsVisible)
		{
			showTagsInFeed = isTagsVisible;
			updateLayout();

			// A strip that becomes visible again may still be slid up from earlier, so it is moved
			// back into place.
			if(isTagsVisible)
			{
				setTagsVisible(true);
			}
		}

		if(hasTopBanner != hasBanner)
		{
			hasTopBanner = hasBanner;
			updateLayout();

			// A newly enabled banner is slid into view and loaded; turning it off only changes its
			// visibility through updateLayout.
			if(hasTopBanner)
			{
				setTopBannerVisible(true);
				loadTopBanner();
			}
		}
	}

	public final void selectFeedType( FeedType feedType)
	{
		if(viewPager == null || feedAdapter == null)
		{
			return;
		}

		// Linear search over the adapter's current types; a type not present, such as RECENT when
		// only BEST and TRENDING exist, falls back to the first tab.
		int position = -1;
		for(int i = 0; i < feedAdapter.feedTypes.length; i++)
		{
			if(feedType == feedAdapter.feedTypes[i])
			{
				position = i;
				break;
			}
		}

		position = (position == -1)? 0 : position;

		// Jumps without smooth scrolling so the start tab shows at once.
		viewPager.setCurrentItem(position, false);

		requireContext();
		feedType.getAdapterId();
	}

	public void showTutorialIfNeeded( final Activity anActivity)
	{
		// Runs at most while the tutorial is marked new and after at least one feed image has
		// loaded.
		if(!AppHelpers.isTutorialNew(anActivity, "feed_start_tutorial") || !contentInfoShowed)
		{
			// Tutorial not needed
			return;
		}

		// While MainActivity's web banner is showing, the tutorial is deferred to
		// tutorialRunnable, which checks these conditions again when it runs.
		boolean webBannerShown = (anActivity instanceof MainActivity) && !((MainActivity) anActivity).getMWebBannerStopped();
		if(webBannerShown)
		{
			if(!tutorialScheduled)
			{
				// Web banner is shown: postpone the tutorial
				if(anActivity instanceof MainActivity)
				{
					MainActivity mainActivity = (MainActivity) anActivity;
					if(!mainActivity.runIfBannerStopped(tutorialRunnable))
					{
						mainActivity.setPendingAction(tutorialRunnable);
					}
				}

				tutorialScheduled = true;
			}

			return;
		}

		showTutorial();
	}

	/**
	 * Deferred entry point used while the web banner is up; it goes back through
	 * showTutorialIfNeeded rather than straight to showTutorial, so the checks are repeated.
	 */
	public final Runnable tutorialRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if(UtilsCommon.isFragmentDead(CompositionFragment.this))
			{
				// Ignore on fragment destroy
				return;
			}

			// Tutorial callback on banner hide
			showTutorialIfNeeded(requireActivity());
		}
	};

	/**
	 * Non-null while a tutorial popup is open; showTutorial refuses to open a second one and the
	 * help icon stays hidden.
	 */
	@Nullable
	public PopupWindow tutorialPopup;

	public final void updateToolbarState()
	{
		ToolbarActivity activity = (ToolbarActivity) requireActivity();
		// The help icon is shown only when the feed is active and no tutorial popup is open.
		activity.setHelpIconVisible(tutorialPopup == null && feedActive);
	}

	public void showFeed()
	{
		// A selection that came before the page fragment existed is replayed once here, and the
		// flag is cleared first so the replay does not loop back.
		boolean resumePage = pendingRefresh;

		if(resumePage)
		{
			pendingRefresh = false;
			onPageSelected2();
		}

		feedActive = true;

		updateLayout();
		updateToolbarState();

		// Tag loading starts only once the feed is shown.
		Fragment tagsFragment = getChildFragmentManager().findFragmentByTag(TagsListFragment.TAG);
		if(tagsFragment instanceof TagsListFragment)
		{
			((TagsListFragment) tagsFragment).loadTagsIfNeeded();
		}
	}

	public void showTutorial()
	{
		// Needs a live fragment, no open popup and an active feed.
		if(UtilsCommon.isFragmentDead(this) || tutorialPopup != null || !feedActive)
		{
			// Ignore on fragment destroy and inited popup
			return;
		}

		final ToolbarActivity activity = (ToolbarActivity) requireActivity();
		activity.setHelpIconVisible(false);

		ArrayList<Rect> fxItemRects = getFxItemRects();
		// Without any FX item on screen the popup is skipped; a later onImageLoaded call tries
		// again.
		if(UtilsCommon.isCollectionEmpty(fxItemRects))
		{
			// Tutorial not needed, show next requested at onImageLoaded
			return;
		}

		FeedStartTutorialLayout layout = new FeedStartTutorialLayout(activity, fxItemRects);

		// The popup is anchored to the activity's side panel; showPopup may return null, in which
		// case no dismiss listener is set.
		tutorialPopup = FeedStartTutorialLayout.showPopup(layout, activity.findViewById(R.id.side_panel));
		if(tutorialPopup != null)
		{
			tutorialPopup.setOnDismissListener(new TutorialDismissListener(this, layout, activity));
		}
	}

	/**
	 * Pager adapter holding one FeedFragment per FeedType, rebuilding its tab list when the
	 * recent-feed setting changes. It listens to the fragment lifecycle to register with EventBus
	 * on start and unregister on stop, so config events reach it only while started.
	 */
	public class FeedAdapter extends FragmentPagerAdapter implements LifecycleObserver
	{
		public final Context context;
		public FeedType[] feedTypes;

		public FeedAdapter( Context context, Lifecycle lifecycle, FragmentManager fm)
		{
			// With this behaviour only the current page's fragment reaches the RESUMED state;
			// neighbouring pages stay started.
			super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
			this.context = context;

			if(lifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED))
			{
				EventBus.getDefault().register(this);
			}

			lifecycle.addObserver(this);

			updateFeedTypes();
		}

		@OnLifecycleEvent(Lifecycle.Event.ON_START)
		public void onStart()
		{
			EventBus.getDefault().register(this);
		}

		@OnLifecycleEvent(Lifecycle.Event.ON_STOP)
		public void onStop()
		{
			EventBus.getDefault().unregister(this);
		}

		@Subscribe(threadMode = ThreadMode.MAIN)
		public void handle( ConfigSettingsChangedEvent event)
		{
			if(UtilsCommon.isFragmentDead(CompositionFragment.this))
			{
				// Ignore event for destroyed fragment
				return;
			}

			// The pager is refreshed only when the type list actually changed, so unrelated
			// settings changes don't rebuild the pages.
			boolean updated = updateFeedTypes();
			if(updated)
			{
				notifyDataSetChanged(); // Reload pages for new feed types
			}
		}

		/**
		 * Returns true when feedTypes was rebuilt. The first call always builds, since the array
		 * is null. Later calls rebuild only when RECENT's presence no longer matches the setting:
		 * with the setting on and [BEST, TRENDING] stored, it becomes [BEST, TRENDING, RECENT] and
		 * returns true.
		 */
		public boolean updateFeedTypes()
		{
			boolean hasRecentFeed = Settings.isFeedRecentExist(context);
			if(feedTypes != null && Utils.containsObject(feedTypes, FeedType.RECENT) == hasRecentFeed)
			{
				// Unchanged
				return false;
			}

			FeedType[] newFeedTypes = hasRecentFeed?
					new FeedType[]{FeedType.BEST, FeedType.TRENDING, FeedType.RECENT} :
					new FeedType[]{FeedType.BEST, FeedType.TRENDING};

			feedTypes = newFeedTypes;
			return true;
		}

		@Nullable
		public FeedType getFeedType( int position)
		{
			// Out-of-range positions give null instead of throwing.
			return (position < 0 || position >= feedTypes.length)? null : feedTypes[position];
		}

		@Override
		public int getCount()
		{
			return feedTypes.length;
		}

		@Override
		public Fragment getItem( int position)
		{
			FeedType feedType = getFeedType(position);
			// The pager adapter calls this only when it has no fragment for the position yet; the
			// type is passed on to the new page.
			return FeedFragment.newInstance(feedType, null);
		}

		@Override
		public CharSequence getPageTitle( int position)
		{
			// Returns an empty title when the fragment is dead, since getString would need an
			// attached fragment.
			if(UtilsCommon.isFragmentDead(CompositionFragment.this))
			{
				// Not attached fragment
				return "";
			}

			FeedType feedType = getFeedType(position);

			// Any type not matched below, including null, gets the recent-tab title.
			int resId = R.string.mixes_tab_recent;

			if(feedType == FeedType.BEST)
			{
				resId = R.string.mixes_tab_best;
			}
			else if(feedType == FeedType.TRENDING)
			{
				resId = R.string.mixes_tab_trending;
			}
			else if(feedType == FeedType.RECENT)
			{
				resId = R.string.mixes_tab_recent;
			}

			return getString(resId);
		}
	}

}
