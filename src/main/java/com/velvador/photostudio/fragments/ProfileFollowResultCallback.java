/*
 * Applies the result of a follow or unfollow request to the profile header. When
 * ErrorHandler.handleResponseError accepts the response, it logs an analytics event and stores the
 * new state on the user. It then swaps the two buttons, reloads the profile and notifies observers
 * of ProfileActivitiesLoader.CONTENT_URI. A network failure shows an error toast, and nothing is
 * touched while the fragment is dead.
 */
package com.velvador.photostudio.fragments;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.velvador.photostudio.client.Profile;
import com.velvador.photostudio.loaders.ProfileActivitiesLoader;
import com.velvador.photostudio.utils.ErrorHandler;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.stickers.utils.UtilsCommon;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileFollowResultCallback implements Callback<Void> {
    /**
     * This is the state that was requested: true after a follow, false after an unfollow.
     */
    public final boolean following;
    public final ProfileFollowClickListener parent;

    public ProfileFollowResultCallback(ProfileFollowClickListener parent, boolean following) {
        this.parent = parent;
        this.following = following;
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {
        if (!UtilsCommon.isDead(this.parent.parent.fragment) && ErrorHandler.handleResponseError(this.parent.parent.context, response)) {
            FragmentActivity activity = this.parent.parent.fragment.getActivity();
            AnalyticsEvent.logUserFollow(activity, this.following, Profile.getUserId(this.parent.parent.context), AnalyticsUtils.getComponentScreenName(activity), this.parent.parent.fragment.proxyUserId, this.parent.user.uid);
            // ProfileFollowClickListener reads isMeFollowing on the next tap, so updating the user
            // object keeps its shouldFollow in step with the buttons shown below.
            this.parent.user.me.isFollowing = this.following;
            // Exactly one of the two buttons is shown.
            this.parent.parent.followButton.setVisibility(!this.following ? View.VISIBLE : View.GONE);
            this.parent.parent.unfollowButton.setVisibility(this.following ? View.VISIBLE : View.GONE);
            // The reload refreshes the counters, such as the follower count, which the follow
            // change may have altered.
            this.parent.parent.fragment.loadProfile();
            this.parent.parent.context.getContentResolver().notifyChange(ProfileActivitiesLoader.CONTENT_URI, null);
        }
    }

    @Override
    public void onFailure(Call<Void> call, Throwable t) {
        if (!UtilsCommon.isDead(this.parent.parent.fragment)) {
            ErrorHandler.showErrorToast(this.parent.parent.context, t);
        }
    }
}
