/*
 * Asks the user to confirm unfollowing someone, showing their name in bold and their profile
 * picture cropped to a circle. showUnfollowDialog stores the name and picture URL in the arguments
 * and the listener in a field, then adds the fragment; onCreateDialog builds the dialog from those
 * arguments. The positive button routes through onClick to the stored listener, and the dialog
 * dismisses itself whenever the fragment pauses.
 */
package com.velvador.photostudio.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.velvador.photostudio.utils.AppHelpers;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.glide.CircleTransform;
import com.velvador.photostudio.utils.glide.GlideUtils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import unnamed.StringUtils;
import android.text.Html;

public class UnFollowDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {
    public static final String TAG = UtilsCommon.getTag(UnFollowDialogFragment.class.getSimpleName());

    public DialogInterface.OnClickListener unfollowListener;

    /**
     * Returns true on every call. The listener lives only in a field, not in the bundle, so an
     * instance the system recreates has a null listener and onClick then does nothing.
     */
    public static boolean showUnfollowDialog(FragmentActivity activity, CompositionAPI.User user, DialogInterface.OnClickListener listener) {
        UnFollowDialogFragment frag = new UnFollowDialogFragment();
        Bundle args = new Bundle();
        args.putString("username", user.getLongPrintName());
        args.putString("userpic", user.profilePicture);
        frag.setArguments(args);
        frag.unfollowListener = listener;

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(frag, TAG);
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, at the cost of the transaction not being restored.
        ft.commitAllowingStateLoss();
        return true;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if(unfollowListener != null) {
            unfollowListener.onClick(dialogInterface, i);
        }
    }

    @Override
    public void onPause() {
        // Dismissing on pause closes the dialog whenever the screen is left; the
        // allowing-state-loss variant avoids an exception if state is already saved.
        dismissAllowingStateLoss();

        super.onPause();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getContext();

        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context, R.style.Theme_Photo_Styled_Dialog)
                .setOnKeyListener(new BaseDialogFragment.OnAnalyticsBackKeyListener(this))
                .setPositiveButton(R.string.profile_unfollow_button, this)
                .setNegativeButton(R.string.cancel, null);

        final View content = LayoutInflater.from(context)
                .inflate(R.layout.fragment_dialog_unfollow, null, false);
        final Bundle args = getArguments();
        // Without arguments the dialog shows only its buttons, since the inflated content view is
        // never attached.
        if (args == null) {
            return builder.create();
        }
        final String username = args.getString("username");
        final String profilePicture = args.getString("userpic");

        final TextView message = content.findViewById(android.R.id.text1);
        // The formatted string is parsed as HTML so the b tags around the username render as bold
        // text.
        message.setText(Html.fromHtml(context.getString(R.string.profile_unfollow_ask,
                StringUtils.concat("<b>", username, "</b>")
        )));

        final ImageView profilePictureView = content.findViewById(R.id.profile_picture);
        Glide.with(this)
                .asBitmap()
                .load(Utils.parseUriOrNull(profilePicture))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transform(new CenterCrop(), new CircleTransform())
                .placeholder(R.drawable.userpic_default)
                .into(profilePictureView);
        builder.setView(content);
        // The outline provider is set on the image view after the Glide request has been started.
        profilePictureView.setOutlineProvider((ViewOutlineProvider) GlideUtils.OvalOutlineOnLoadSetter.sharedOutlineProvider);

        return builder.create();
    }
}
