/*
 * Shows another user's profile. onCreate reads the intent extras, picks one of two tab strips from
 * shouldShowNewProfile, and adds a feed fragment plus, in the new style, a header fragment unless
 * the fragment manager already holds them under their tags. onResume closes the screen when the
 * user is blocked, or redirects to the tab-based profile when the id is the signed-in user's own
 * and force_me is not set. The static helpers build the launch intent: startProfileActivity fills
 * the same extras onCreate reads, and openProfileFromTabs picks a target from the first tab list
 * TabsLiveData delivers. When a callback is given, they hand the intent to it instead of starting
 * it.
 */
package com.velvador.photostudio.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.google.android.material.tabs.TabLayout;
import com.velvador.photostudio.activities.maintab.MainTabActivity;
import com.velvador.photostudio.activities.portrait.UserProfileActivityPortrait;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.client.Profile;
import com.velvador.photostudio.client.UserToken;
import com.velvador.photostudio.db.BlockedUserSource;
import com.velvador.photostudio.fragments.FeedFragment;
import com.velvador.photostudio.fragments.ProfileHeaderFragment;
import com.velvador.photostudio.fragments.UserFeedFragment;
import com.velvador.photostudio.livedata.TabsLiveData;
import com.velvador.photostudio.models.Tab;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

import unnamed.TabsObserverTask;

public class UserProfileActivity extends ToolbarActivity {
	public static final int defaultTabIndex;

	public int userId;
	
	public TabLayout tabLayout;
	public RadioGroup modeRadioGroup;

	@Override
	public int getContentContainerLayoutRes() {
		return R.layout.activity_user_profile;
	}

	@Override
	public void updateTitle() {
		showIconButton(R.drawable.ic_back);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Settings.get(this);
		setContentBackgroundColor(R.attr.mainBgColor);

		Intent data = getIntent();
		// Falls back to -1 when the extra is absent; onResume compares this value against the
		// blocked list and the signed-in user's id.
		userId = data.getIntExtra("android.intent.extra.UID", -1);
		String title = data.getStringExtra("android.intent.extra.TITLE");
		String pph = data.getStringExtra("user_profile_pic");
		String shareUrl = data.getStringExtra("share_url");
		CompositionAPI.SocialItem socialItem = data.getParcelableExtra("user_social_item");
		// Reads the same key as userId, so both values are equal.
		int uid = data.getIntExtra("android.intent.extra.UID", -1);
		boolean forceMe = data.getBooleanExtra("force_me", false);
		boolean communityEffects = data.getBooleanExtra("community_effects", false);
		String proxyUserId = data.getStringExtra("proxy_user_id");

		boolean shouldShowNewProfile = shouldShowNewProfile();
		findViewById(R.id.new_style_divider).setVisibility(shouldShowNewProfile ? View.VISIBLE : View.GONE);
		// hide the tab strip of the style that is not in use
		findViewById(!shouldShowNewProfile ? R.id.tabs : R.id.old_style_tabs).setVisibility(View.GONE);
		tabLayout = findViewById(shouldShowNewProfile ? R.id.tabs : R.id.old_style_tabs);
		modeRadioGroup = findViewById(R.id.modeRadioGroup);

		FragmentManager fm = getSupportFragmentManager();

		// The fragment manager restores added fragments after recreation, so looking them up by
		// tag first keeps a second copy from being added on top.
		Fragment existingContentFragment = fm.findFragmentByTag(UserFeedFragment.TAG);
		if (existingContentFragment == null) {
			Fragment newFragment = new UserFeedFragment();
			Bundle newFragmentData = new Bundle();
			newFragmentData.putInt("android.intent.extra.UID", uid);
			newFragmentData.putString("android.intent.extra.TITLE", title);
			newFragmentData.putString("user_profile_pic", pph);
			newFragmentData.putString("share_url", shareUrl);
			newFragmentData.putParcelable("user_social_item", socialItem);
			newFragmentData.putBoolean("force_me", forceMe);
			newFragmentData.putBoolean("community_effects", communityEffects);
			newFragment.setArguments(newFragmentData);
			fm.beginTransaction().add(R.id.content_frame, newFragment, UserFeedFragment.TAG).commit();
		}

		if (shouldShowNewProfile) {
			// The same constant serves as the tag for both lookup and add, so the two must stay in
			// step.
			Fragment existingHeaderFragment = fm.findFragmentByTag(ProfileHeaderFragment.screenTitle);
			if (existingHeaderFragment == null) {
				Fragment headerFragment = new ProfileHeaderFragment();
				Bundle args = new Bundle();
				args.putInt("android.intent.extra.UID", uid);
				args.putString("android.intent.extra.TITLE", title);
				args.putString("user_profile_pic", pph);
				// Only the header fragment receives proxy_user_id; only the feed fragment receives
				// share_url, the social item, force_me and community_effects.
				args.putString("proxy_user_id", proxyUserId);
				headerFragment.setArguments(args);
				fm.beginTransaction().add(R.id.profile_header_container, headerFragment, ProfileHeaderFragment.screenTitle).commit();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Context appCtx = getApplicationContext();
		// The check runs on every resume, not just at creation, so a user blocked while this
		// screen was in the background closes it on return.
		if (appCtx != null && BlockedUserSource.isUserBlocked(appCtx, userId)) {
			finish();
			return;
		}

		// if this is our own profile open MainTab with Me Profile instead
		if (appCtx != null && !getIntent().getBooleanExtra("force_me", false) && UserToken.hasToken(appCtx) && userId == Profile.getUserId(appCtx)) {
			// This activity is the lifecycle owner, so the tab observation ends with it. The
			// activity finishes even when the intent is null, meaning no profile tab was found.
			openProfileFromTabs(appCtx, this, new BuildMeCallback() {
				@Override
				public void onIntentBuilt(Intent intent) {
					if (intent != null) appCtx.startActivity(intent);
					UserProfileActivity.this.finish();
				}
			}, null);
		}
	}

	public interface BuildMeCallback {
		void onIntentBuilt(Intent intent);
	}

	public static void launchProfile(final Context appCtx, @Nullable final LifecycleOwner owner, final CompositionAPI.User user, final boolean forceMe, @Nullable final BuildMeCallback callback) {
		startProfileActivity(appCtx, owner, user, forceMe, null, callback);
	}

	public static void startProfileActivity(final Context appCtx, @Nullable final LifecycleOwner owner, final CompositionAPI.User user, final boolean forceMe, final String proxyUserId, @Nullable final BuildMeCallback callback) {
		// if this is our own profile open MainTab with Me Profile instead
		if (!forceMe && user.uid == Profile.getUserId(appCtx)) {
			openProfileFromTabs(appCtx, owner, callback, null);
			return;
		}

		final Intent profileActIntent = new Intent(appCtx, Utils.shouldHoldPortrait(appCtx) ? UserProfileActivityPortrait.class : UserProfileActivity.class);

		profileActIntent.putExtra("android.intent.extra.UID", user.uid);
		profileActIntent.putExtra("android.intent.extra.TITLE", user.getShortPrintName());
		profileActIntent.putExtra("user_profile_pic", user.profilePicture);
		profileActIntent.putExtra("share_url", user.shareUrl);
		profileActIntent.putExtra("user_social_item", user.getValidSocialItem());
		// The force_me extra comes from user.isMeOwner(), not from the forceMe parameter.
		profileActIntent.putExtra("force_me", user.isMeOwner());
		profileActIntent.putExtra("community_effects", user.communityEffects);
		profileActIntent.putExtra("proxy_user_id", proxyUserId);

		// With a callback, the caller gets the intent and decides whether to start it.
		if (callback == null) {
			appCtx.startActivity(profileActIntent);
		} else {
			callback.onIntentBuilt(profileActIntent);
		}
	}

	public static void openProfileFromTabs(final Context appCtx, @Nullable final LifecycleOwner owner, final BuildMeCallback callback, FeedFragment.FeedType feedType) {
		// A fresh TabsLiveData is made on each call. The observer removes itself on its first
		// onChanged, so only the first tab list is acted on.
		final TabsLiveData tabsData = new TabsLiveData(appCtx, null);
		final Observer<List<? extends Tab>> tabsObserver = new Observer<List<? extends Tab>>() {
			@Override
			public void onChanged(List<? extends Tab> tabs) {
				tabsData.removeObserver(this);

				boolean isTabClosed = true;
				if (!UtilsCommon.isEmpty(tabs)) {
					for (Tab tab : tabs) {
						// 11 is the profile tab type
						if (tab.type == 11) {
							Intent startIntent;

							// If showAs is set and does not contain "tab", MainTabActivity opens
							// that tab's id; a null showAs, or a value such as "tab", goes to
							// MainActivity. There, CLEAR_TOP with SINGLE_TOP reuses an existing
							// instance instead of stacking a new one.
							if (tab.showAs != null && !tab.showAs.contains("tab")) startIntent = MainTabActivity.createIntent(appCtx, tab.id, null, feedType);
							else {
								startIntent = MainActivity.createContentIntent(appCtx, 1100, feedType, null);
								startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							}

							if (callback == null) {
								appCtx.startActivity(startIntent);
							} else {
								callback.onIntentBuilt(startIntent);
							}
							isTabClosed = false;
							break;
						}
					}
				}

				// An empty list, or one with no tab of type 11, gives the callback null. Without a
				// callback, nothing is started.
				if (isTabClosed) {
					if (callback != null) {
						callback.onIntentBuilt(null);
					}
				}
			}
		};

		// observeForever must be called on the main thread, so from other threads the registration
		// is posted to the main looper. With an owner, observation follows the owner's lifecycle.
		if (owner == null) {
			if (Utils.isOnMainThread()) {
				tabsData.observeForever(tabsObserver);
			} else {
				new Handler(Looper.getMainLooper()).post(new TabsObserverTask(tabsData, tabsObserver));
			}
		} else {
			tabsData.observe(owner, tabsObserver);
		}
	}

	static {
		defaultTabIndex = 0;
		UtilsCommon.getTag(UserProfileActivity.class.getSimpleName());
	}
}
