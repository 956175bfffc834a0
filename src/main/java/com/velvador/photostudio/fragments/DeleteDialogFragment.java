/*
 * Shows a confirmation dialog whose message, optional title and confirm label come from a Type
 * constant. The static helper parcels the Type into the arguments and keeps the confirm listener
 * in a field. onCreateDialog builds the dialog from these. The fragment dismisses itself on every
 * pause, so the dialog never stays up across backgrounding or recreation.
 */
package com.velvador.photostudio.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

public class DeleteDialogFragment extends BaseDialogFragment {
    /**
     * Used as the fragment-manager tag when the dialog is shown.
     */
    public static final String tag = UtilsCommon.getTag(DeleteDialogFragment.class.getSimpleName());
    /**
     * Held only in this field, not in the arguments. It becomes the positive button's listener in
     * onCreateDialog.
     */
    public DialogInterface.OnClickListener confirmListener;

    public static DeleteDialogFragment showDeleteDialog(Activity activity, Type type, DialogInterface.OnClickListener confirmListener) {
        // Returns null without showing anything if the activity is finishing or destroyed.
        if (UtilsCommon.isFinishingOrDestroyed(activity)) {
            return null;
        } else {
            DeleteDialogFragment fragment = new DeleteDialogFragment();
            fragment.confirmListener = confirmListener;
            Bundle args = new Bundle();
            args.putParcelable(Type.EXTRA, type);
            fragment.setArguments(args);
            Utils.showDialogFragment(((AppCompatActivity) activity).getSupportFragmentManager(), fragment, tag);
            return fragment;
        }
    }

    @Override
    public void onPause() {
        // Dismissing on each pause means the dialog never outlives the screen being in the
        // foreground.
        dismissAllowingStateLoss();
        super.onPause();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            Type type = getArguments().getParcelable(Type.EXTRA);
            if (type != null) {
                // Cancel has no listener, so it only closes the dialog. A null okResId falls back
                // to the generic OK string.
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext(), R.style.Theme_Photo_Styled_Dialog)
                        .setOnKeyListener(new OnAnalyticsBackKeyListener(this))
                        .setMessage(type.messageResId)
                        .setPositiveButton(type.okResId != null ? type.okResId : R.string.ok, confirmListener)
                        .setNegativeButton(R.string.cancel, null);
                // Only constants built with the three-argument constructor have a title; of those
                // here, that is BLOCK_USER.
                if (type.titleResId != null) {
                    builder.setTitle(type.titleResId);
                }
                return builder.create();
            }
        }
        // Missing arguments or a null Type lead here: the fragment dismisses itself and returns a
        // default dialog.
        dismissAllowingStateLoss();
        return super.onCreateDialog(savedInstanceState);
    }

    public enum Type implements Parcelable {
        COMBO(R.string.mixes_delete_ask),
        DESCRIPTION(R.string.comments_delete_title),
        CONSTRUCTOR_STEP(R.string.constructor_remove_effect_alert),
        CONSTRUCTOR_VARIANT(R.string.constructor_remove_photo_alert),
        /**
         * BLOCK_USER alone supplies a title and its own confirm label; the others use only a
         * message.
         */
        BLOCK_USER(R.string.block_user_alert, R.string.block_user_alert_title, R.string.block_user_block);

        /**
         * The class name serves as the argument key, so it cannot clash with other keys.
         */
        public static final String EXTRA = Type.class.getName();
        /**
         * Both read methods turn the ordinal written by writeToParcel back into a constant. An
         * ordinal outside the range of values() would throw.
         */
        public static final ClassLoaderCreator<Type> CREATOR = new ClassLoaderCreator<Type>() {

            @Override
            public Type createFromParcel(Parcel source, ClassLoader loader) {
                return Type.values()[source.readInt()];
            }

            @Override
            public Type createFromParcel(Parcel source) {
                return Type.values()[source.readInt()];
            }

            @Override
            public Type[] newArray(int size) {
                return new Type[size];
            }
        };
        public final int messageResId;
        /**
         * Boxed so that null can mean "no title", which onCreateDialog checks for.
         */
        public final Integer titleResId;
        /**
         * Null means the positive button uses the generic OK string.
         */
        public final Integer okResId;

        Type(@StringRes int messageResId) {
            this.messageResId = messageResId;
            this.titleResId = null;
            this.okResId = null;
        }

        Type(@StringRes int messageResId, Integer titleResId, Integer okResId) {
            this.messageResId = messageResId;
            this.titleResId = titleResId;
            this.okResId = okResId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is stored, so reordering the constants changes which Type a stored
            // parcel decodes to.
            dest.writeInt(ordinal());
        }
    }
}
