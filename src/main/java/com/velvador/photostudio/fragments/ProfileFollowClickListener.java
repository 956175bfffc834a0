/*
 * Handles taps on the profile header's follow and unfollow buttons for one loaded user. With a
 * live fragment and a stored token, it either sends a follow request at once or opens an unfollow
 * confirmation dialog that sends the request. Both paths report to one
 * ProfileFollowResultCallback. Without a token, it marks a pending follow and opens the login
 * screen for a result, so that a later profile load can finish the follow.
 */
package com.velvador.photostudio.fragments;

import android.content.Intent;
import android.view.View;

import com.velvador.photostudio.activities.CompositionLoginActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.client.RestClient;
import com.velvador.photostudio.client.UserToken;
import com.velvador.stickers.utils.UtilsCommon;

import retrofit2.Callback;

public class ProfileFollowClickListener implements View.OnClickListener {
    public final CompositionAPI.User user;
    public final ProfileHeaderLoadCallback parent;

    public ProfileFollowClickListener(ProfileHeaderLoadCallback parent, CompositionAPI.User user) {
        this.parent = parent;
        this.user = user;
    }

    @Override
    public void onClick(View v) {
        if (!UtilsCommon.isDead(this.parent.fragment)) {
            if (UserToken.hasToken(this.parent.context)) {
                Callback<Void> responseCallback;
                // shouldFollow is true when the user is not yet followed. A tap on the follow
                // button gives true ^ true = false, so the request goes ahead. A tap on the
                // unfollow button in that state gives true ^ false = true and returns.
                boolean shouldFollow = !this.user.isMeFollowing();
                // Ignore a click on the button that does not match the current follow state
                if (shouldFollow ^ (v == this.parent.followButton)) {
                    return;
                }
                // The same callback serves both paths, and the boolean tells it which state to
                // apply on success.
                responseCallback = new ProfileFollowResultCallback(this, shouldFollow);
                CompositionAPI api = RestClient.getClient(this.parent.context);
                if (shouldFollow) {
                    api.follow(this.user.uid).enqueue(responseCallback);
                    return;
                } else {
                    // Unfollowing needs confirmation, so the request is sent only by
                    // ProfileUnfollowDialogListener when the positive button is chosen.
                    UnFollowDialogFragment.showUnfollowDialog(this.parent.fragment.getActivity(), this.user, new ProfileUnfollowDialogListener(this, api, responseCallback));
                    return;
                }
            }
            // Follow automatically once the user is back from the login screen
            this.parent.fragment.mPendingFollow = true;
            // The pending flag is saved by the Icepick injector, so it survives if the fragment is
            // recreated while the login screen is open.
            Intent intent = CompositionLoginActivity.createLoginIntent(this.parent.context, CompositionLoginActivity.From.Follow, this.user.uid, false);
            ToolbarActivity.withThemeExtra(this.parent.fragment.getActivity(), intent);
            this.parent.fragment.startActivityForResult(intent, 51735);
        }
    }
}
