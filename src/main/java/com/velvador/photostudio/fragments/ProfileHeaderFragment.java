/*
 * Shows a profile header: the picture, a social network icon, counters for likes, followers and
 * following, and follow or unfollow buttons. onViewCreated reads the arguments, decides whether
 * this is the signed-in user's own profile, wires the click listeners and builds the
 * ProfileHeaderLoadCallback that fills the views. loadProfile sends the own-profile or other-user
 * request to that callback. It runs on resume, on a ProfileChangedEvent and from the retry button.
 * The counter views are public fields that the callback writes to directly, and the callback also
 * reads and clears mPendingFollow.
 */
package com.velvador.photostudio.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.activities.ProfileInfoActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.activities.portrait.ProfileInfoActivityPortrait;
import com.velvador.photostudio.broadcasts.ConnectionLiveData;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.client.Profile;
import com.velvador.photostudio.client.RestClient;
import com.velvador.photostudio.events.ProfileChangedEvent;
import com.velvador.photostudio.models.UserInfo;
import com.velvador.photostudio.utils.EventBusUtils;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.glide.CircleTransform;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;

import unnamed.ConnectivityListener;

public class ProfileHeaderFragment extends ToolbarFragment {
    /**
     * These are assigned in onViewCreated and filled by ProfileHeaderLoadCallback. The counter
     * click handler null-checks the unread views before reading them.
     */
    public TextView likesUnreadCounter;
    public TextView likesMainCounter;
    public TextView likesLabel;

    public TextView followersUnreadCounter;
    public TextView followersMainCounter;
    public TextView followersLabel;

    public TextView followingMainCounter;
    public TextView followingLabel;

    public View retryButton;

    /**
     * Set when a follow tap has to go through login. The next successful load of another user's
     * profile clicks follow if that user is still not followed, then clears the flag. showError
     * clears it as well.
     */
    @State
    public boolean mPendingFollow;

    /**
     * True only when a user is signed in and either no user id was passed or the passed id equals
     * the signed-in one.
     */
    public boolean isOwnProfile;
    /**
     * Holds -1 when the arguments carry no EXTRA_UID.
     */
    public int requestedUserId;
    /**
     * Passed to the follow analytics event by ProfileFollowResultCallback.
     */
    public String proxyUserId;

    public static final String screenTitle = UtilsCommon.makeTag(ProfileHeaderFragment.class.getSimpleName());

    /**
     * Stays null until onViewCreated finds arguments, and loadProfile does nothing while it is
     * null.
     */
    public Callback<CompositionAPI.UserResult> profileCallback;

    /**
     * Returns without a request when the fragment is dead or has no callback, for example when it
     * was created without arguments.
     */
    public final void loadProfile() {
        if (UtilsCommon.isDead(this) || profileCallback == null) {
            return;
        }

        final Context context = getContext();
        CompositionAPI api = RestClient.getClient(context);

        Call<CompositionAPI.UserResult> call = isOwnProfile ? api.me() : api.user(requestedUserId);
        call.enqueue(profileCallback);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the counts and follow state after returning from
        // login or from another screen. It is also the first load, since onViewCreated runs before
        // onResume.
        loadProfile();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void handle(ProfileChangedEvent event) {
        if (UtilsCommon.isDead(this)) {
            return;
        }
        loadProfile();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_header, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // Binding happens before the argument check, so a fragment without arguments still
        // receives events, but its loadProfile does nothing.
        EventBusUtils.bindToFragment(this);
        Bundle extras = getArguments();
        if (extras == null) {
            return;
        }
        final Context context = getContext();
        int currentUserId = Profile.getUserId(context);
        requestedUserId = extras.getInt(Intent.EXTRA_UID, -1);
        // Example: signed-in id 42 with requested id -1 or 42 gives true, and requested id 7 gives
        // false. A signed-out user (-1) never counts as the owner, even when no id was passed.
        isOwnProfile = currentUserId != -1 && (requestedUserId == currentUserId || requestedUserId == -1);
        proxyUserId = extras.getString("proxy_user_id");
        // For the owner, the stored profile picture is used, because the arguments may not carry
        // one.
        final String pictureUrl = isOwnProfile ? Profile.getProfilePicture(context) :
            extras.getString("user_profile_pic");
        final String title = extras.getString(Intent.EXTRA_TITLE);
        final View countersContainer = rootView.findViewById(R.id.profile_counters_container);
        ImageView profilePicture = rootView.findViewById(R.id.profile_picture);
        ImageView socialIcon = rootView.findViewById(R.id.profile_social_icon);

        // The image is cached on disk and cropped to a centred circle. The placeholder shows while
        // it loads.
        Glide.with(this)
                .asBitmap()
                .load(Utils.parseUriOrNull(pictureUrl))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transform(new CenterCrop(), new CircleTransform())
                .placeholder(R.drawable.userpic_default_small)
                .into(profilePicture);

        View likesCounter = rootView.findViewById(R.id.likes_counter);
        View followersCounter = rootView.findViewById(R.id.followers_counter);
        View followingCounter = rootView.findViewById(R.id.following_counter);

        // One listener serves all three counters and picks the list kind from the tapped view's
        // id. Anything other than likes or followers counts as following.
        OnClickListener viewProfileInfo = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.isDead(ProfileHeaderFragment.this)) {
                    return;
                }
                if (isRecentlyPaused()) {
                    return;
                }
                markLaunched();
                UserInfo.Kind kind = v.getId() == R.id.likes_counter ? UserInfo.Kind.ACTIVITY :
                    v.getId() == R.id.followers_counter ? UserInfo.Kind.FOLLOWERS : UserInfo.Kind.FOLLOWING;
                // -2 stands for the signed-in user's own profile
                UserInfo params = new UserInfo(kind, isOwnProfile ? -2 : requestedUserId);
                // The likes counter gets this listener only on the owner's profile, so this return
                // stops an activity list being opened for another user.
                if (kind == UserInfo.Kind.ACTIVITY && !isOwnProfile) {
                    return;
                }

                CharSequence numberOfItems, newItems;
                String labelName = null;
                // The counter texts feed the analytics event. Following has no unread counter, so
                // its new-items value is always null.
                switch (kind) {
                    case FOLLOWERS:
                        labelName = "followers";
                        numberOfItems = followersMainCounter.getText();
                        newItems = followersUnreadCounter != null ? followersUnreadCounter.getText() : null;
                        break;

                    case ACTIVITY:
                        labelName = "likes";
                        numberOfItems = likesMainCounter.getText();
                        newItems = likesUnreadCounter != null ? likesUnreadCounter.getText() : null;
                        break;

                    case FOLLOWING:
                        labelName = "following";
                        numberOfItems = followingMainCounter.getText();
                        newItems = null;
                        break;

                    default:
                        numberOfItems = null;
                        newItems = null;
                        break;
                }
                // The own-profile flag is sent as the string "1" or "0".
                AnalyticsEvent.logProfileCounterClick(getActivity(), labelName, Integer.toString(isOwnProfile ? 1 : 0),
                        numberOfItems != null ? numberOfItems.toString() : null,
                        newItems != null ? newItems.toString() : null);
                // The portrait-locked variant of the info screen is used when
                // Utils.shouldHoldPortrait reports true.
                Intent i = new Intent(context, Utils.shouldHoldPortrait(context) ?
                        ProfileInfoActivityPortrait.class : ProfileInfoActivity.class);
                i.putExtra("user_action", params);
                i.putExtra(Intent.EXTRA_TITLE, title);
                startActivity(ToolbarActivity.withThemeExtra(getActivity(), i));
            }
        };

        if (isOwnProfile) {
            likesCounter.setOnClickListener(viewProfileInfo);
        }
        followersCounter.setOnClickListener(viewProfileInfo);
        followingCounter.setOnClickListener(viewProfileInfo);

        // Each counter layout reuses the same child ids, so they are looked up inside that
        // counter's view and not from rootView.
        likesUnreadCounter = (TextView) likesCounter.findViewById(R.id.unread_counter);
        likesMainCounter = (TextView) likesCounter.findViewById(R.id.main_counter);
        likesLabel = (TextView) likesCounter.findViewById(R.id.label);

        followersUnreadCounter = (TextView) followersCounter.findViewById(R.id.unread_counter);
        followersMainCounter = (TextView) followersCounter.findViewById(R.id.main_counter);
        followersLabel = (TextView) followersCounter.findViewById(R.id.label);

        // The following counter has no unread badge, so only two of its views are kept.
        followingMainCounter = (TextView) followingCounter.findViewById(R.id.main_counter);
        followingLabel = (TextView) followingCounter.findViewById(R.id.label);

        final View followButton = rootView.findViewById(R.id.btn_follow);
        final View unfollowButton = rootView.findViewById(R.id.btn_unfollow);
        final View progressContainer = rootView.findViewById(R.id.progressbar_container);
        final TextView progressText = rootView.findViewById(R.id.progress_text);
        final ProgressBar progressBar = rootView.findViewById(R.id.progressBar);
        retryButton = rootView.findViewById(R.id.retry_button);
        // Retry undoes showError's layout: it hides the counters and the retry button, shows the
        // spinner without text and requests the profile again.
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (UtilsCommon.isDead(ProfileHeaderFragment.this)) {
                    return;
                }
                countersContainer.setVisibility(View.GONE);
                progressContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);

                loadProfile();
            }
        });
        AppHelpers.tintProgressBar(progressBar);

        // The callback is built last, after every view it needs has been found. Until then,
        // loadProfile skips the request.
        profileCallback = new ProfileHeaderLoadCallback(this, progressContainer, countersContainer, socialIcon, context,
                followButton, unfollowButton, progressBar, progressText);

        // Connection changes are observed for this fragment's lifecycle and passed to a
        // ConnectivityListener built from the fragment.
        ConnectionLiveData.observeConnection(context, this, new ConnectivityListener(this));
    }
}
