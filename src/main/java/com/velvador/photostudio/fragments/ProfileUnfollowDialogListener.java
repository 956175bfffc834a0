/*
 * Sends the unfollow request once the user confirms it in the dialog opened by
 * ProfileFollowClickListener. It uses the API client and callback passed in from that listener, so
 * the result updates the header the same way a follow does.
 */
package com.velvador.photostudio.fragments;

import android.content.DialogInterface;

import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.stickers.utils.UtilsCommon;

import retrofit2.Callback;

public class ProfileUnfollowDialogListener implements DialogInterface.OnClickListener {
    public final CompositionAPI api;
    /**
     * This is the ProfileFollowResultCallback that the click listener built with following set to
     * false.
     */
    public final Callback callback;
    public final ProfileFollowClickListener parent;

    public ProfileUnfollowDialogListener(ProfileFollowClickListener parent, CompositionAPI api, Callback callback) {
        this.parent = parent;
        this.api = api;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Other buttons, or a dead fragment, send nothing.
        if (!UtilsCommon.isDead(this.parent.parent.fragment) && which == DialogInterface.BUTTON_POSITIVE) {
            this.api.unfollow(this.parent.user.uid).enqueue(this.callback);
        }
    }
}
