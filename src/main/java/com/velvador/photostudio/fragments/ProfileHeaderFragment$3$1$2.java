package com.velvador.photostudio.fragments;

import android.content.DialogInterface;

import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.stickers.utils.UtilsCommon;

import retrofit2.Callback;

/**
 * Handles the answer to the unfollow confirmation. Only the positive button sends the request.
 */
public class ProfileHeaderFragment$3$1$2 implements DialogInterface.OnClickListener {
    public final CompositionAPI api;
    public final Callback callback;
    public final ProfileHeaderFragment$3$1 parent;

    public ProfileHeaderFragment$3$1$2(ProfileHeaderFragment$3$1 this$2, CompositionAPI api, Callback callback) {
        this.parent = this$2;
        this.api = api;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // -1 is DialogInterface.BUTTON_POSITIVE. Other buttons, or a dead fragment, send nothing.
        if (!UtilsCommon.isDead(this.parent.parent.fragment) && which == -1) {
            this.api.unfollow(this.parent.user.uid).enqueue(this.callback);
        }
    }
}
