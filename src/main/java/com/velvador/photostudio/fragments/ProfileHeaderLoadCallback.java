/*
 * Fills the profile header when a user request finishes. A successful response with a user
 * replaces the progress area with the counters, picks the social icon, and writes the like,
 * follower and following counts with their unread badges. For another user's profile, it also
 * shows the matching follow or unfollow button and attaches a ProfileFollowClickListener. Error
 * responses and failures go to showError, which shows the message and the retry button.
 * ProfileFollowClickListener and ProfileFollowResultCallback reach the fragment, context and
 * buttons through this object's fields.
 */
package com.velvador.photostudio.fragments;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.client.UserToken;
import com.velvador.photostudio.utils.ErrorHandler;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileHeaderLoadCallback implements Callback<CompositionAPI.UserResult> {
    public final ProfileHeaderFragment fragment;
    public final Context context;
    public final View countersContainer;
    /**
     * ProfileFollowClickListener compares the tapped view with followButton to tell which of the
     * two buttons was pressed.
     */
    public final View followButton;
    public final ProgressBar progressBar;
    public final View progressContainer;
    public final TextView progressText;
    public final ImageView socialIcon;
    public final View unfollowButton;

    public ProfileHeaderLoadCallback(ProfileHeaderFragment fragment, View progressContainer, View countersContainer, ImageView socialIcon, Context context, View followButton, View unfollowButton, ProgressBar progressBar, TextView progressText) {
        this.fragment = fragment;
        this.progressContainer = progressContainer;
        this.countersContainer = countersContainer;
        this.socialIcon = socialIcon;
        this.context = context;
        this.followButton = followButton;
        this.unfollowButton = unfollowButton;
        this.progressBar = progressBar;
        this.progressText = progressText;
    }

    @Override
    public void onResponse(Call<CompositionAPI.UserResult> call, Response<CompositionAPI.UserResult> response) {
        // A result arriving after the fragment is gone is dropped without touching any views.
        if (!UtilsCommon.isDead(this.fragment)) {
            if (response.isSuccessful()) {
                CompositionAPI.UserResult profile = response.body();
                final CompositionAPI.User user = profile.user;
                // A successful body without a user leaves the progress state as it is.
                if (user == null) {
                    return;
                }
                // Loading is hidden and the counters are shown.
                this.progressContainer.setVisibility(View.GONE);
                this.countersContainer.setVisibility(View.VISIBLE);
                CompositionAPI.SocialItem socialItem = user.getValidSocialItem();
                if (socialItem != null && socialItem.getType() != null) {
                    // The icon is chosen by the enum's position: the first three positions get the
                    // three drawables, and any other position keeps the icon the view already has.
                    switch (socialItem.getType().ordinal()) {
                        case 0:
                            this.socialIcon.setImageResource(R.drawable.ic_facebook_profile);
                            break;
                        case 1:
                            this.socialIcon.setImageResource(R.drawable.ic_ig_profile2);
                            break;
                        case 2:
                            this.socialIcon.setImageResource(R.drawable.ic_google_profile);
                            break;
                    }
                }
                int newLikes = profile.newLikes;
                // The unread badge is hidden at zero. For example, newLikes 0 gives GONE and 3
                // gives VISIBLE, and the formatted text is set either way.
                this.fragment.likesUnreadCounter.setVisibility(newLikes > 0 ? View.VISIBLE : View.GONE);
                this.fragment.likesUnreadCounter.setText(Utils.formatLikeCount(this.context, newLikes));
                this.fragment.likesMainCounter.setText(Utils.formatLikeCount(this.context, user.likes));
                this.fragment.likesLabel.setText(R.string.profile_likes_string);
                int newFollowers = profile.newFollowers;
                this.fragment.followersUnreadCounter.setVisibility(newFollowers > 0 ? View.VISIBLE : View.GONE);
                this.fragment.followersUnreadCounter.setText(Utils.formatLikeCount(this.context, newFollowers));
                this.fragment.followersMainCounter.setText(Utils.formatLikeCount(this.context, user.followers));
                this.fragment.followersLabel.setText(R.string.profile_followers_string);
                this.fragment.followingMainCounter.setText(Utils.formatLikeCount(this.context, user.following));
                this.fragment.followingLabel.setText(R.string.profile_following_string);
                if (!this.fragment.isOwnProfile) {
                    // 0 and 8 are the values of View.VISIBLE and View.GONE, so exactly one of the
                    // two buttons is shown.
                    this.followButton.setVisibility(!user.isMeFollowing() ? 0 : 8);
                    this.unfollowButton.setVisibility(user.isMeFollowing() ? 0 : 8);
                    // A new listener is attached on each load, so taps always act on the user
                    // object from the latest response.
                    View.OnClickListener clickListener = new ProfileFollowClickListener(this, user);
                    this.followButton.setOnClickListener(clickListener);
                    this.unfollowButton.setOnClickListener(clickListener);
                    // Finish a follow that was interrupted by the login screen
                    if (this.fragment.mPendingFollow && !user.isMeFollowing() && UserToken.hasToken(this.context)) {
                        // performClick runs ProfileFollowClickListener with the follow button
                        // while the user is not followed, so shouldFollow is true and the follow
                        // request is sent.
                        this.followButton.performClick();
                    }
                    // Clearing the flag after any successful load of another user's profile makes
                    // the automatic follow happen at most once.
                    this.fragment.mPendingFollow = false;
                    return;
                }
                return;
            }
            // Responses that are not successful show the server's error message instead of the
            // counters.
            showError(ErrorHandler.getErrorMessage(response));
        }
    }

    @Override
    public void onFailure(Call<CompositionAPI.UserResult> call, Throwable t) {
        if (!UtilsCommon.isDead(this.fragment)) {
            showError(ErrorHandler.getErrorText(this.context, t, false));
        }
    }

    /**
     * Clearing mPendingFollow here means a failed load after login never triggers an automatic
     * follow later. The spinner is replaced by the error text, and the retry button is shown.
     */
    public final void showError(String errorText) {
        this.fragment.mPendingFollow = false;
        this.countersContainer.setVisibility(View.GONE);
        this.progressContainer.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.GONE);
        this.progressText.setVisibility(View.VISIBLE);
        this.progressText.setText(errorText);
        this.fragment.retryButton.setVisibility(View.VISIBLE);
    }
}
