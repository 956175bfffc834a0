/*
 * Asks the user to confirm applying an animated result. The message is chosen by the
 * "is_constructor" argument. The positive button runs positiveListener, a plain field that is not
 * saved. After recreation it must be set again through setListener with TAG. It is read only when
 * onCreateDialog builds the dialog, so a listener set afterwards does not reach the button already
 * built.
 */
package com.velvador.photostudio.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

@SuppressWarnings({"WeakerAccess", "unused"})
public class PostprocessingAnimatedDialogFragment extends BaseDialogFragment
{
	public static final String TAG = UtilsCommon.makeTag(PostprocessingAnimatedDialogFragment.class.getSimpleName());

    // May be null, in which case the positive button only closes the dialog.
    public DialogInterface.OnClickListener positiveListener;

	/**
	 * Adds the dialog under TAG with "is_constructor" in its arguments; does nothing when the
	 * activity is unavailable.
	 */
	public static void showDialog(androidx.fragment.app.FragmentActivity activity, DialogInterface.OnClickListener listener, boolean isConstructor)
	{
		if (UtilsCommon.isActivityUnavailable(activity)) {
			return;
		}
		PostprocessingAnimatedDialogFragment fragment = new PostprocessingAnimatedDialogFragment();
		Bundle args = new Bundle();
		args.putBoolean("is_constructor", isConstructor);
		fragment.setArguments(args);
		fragment.positiveListener = listener;
		activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
	}

	/**
	 * Gives a dialog restored under the tag the listener of the recreated activity.
	 */
	public static void setListener(androidx.fragment.app.FragmentActivity activity, DialogInterface.OnClickListener listener, String tag)
	{
		androidx.fragment.app.Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		if (fragment instanceof PostprocessingAnimatedDialogFragment) {
			((PostprocessingAnimatedDialogFragment) fragment).positiveListener = listener;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Without arguments the fragment dismisses itself and returns the base class's dialog
		// instead of the confirmation.
		if (getArguments() == null) {
			dismissAllowingStateLoss();
			return super.onCreateDialog(savedInstanceState);
		}

		boolean isConstructor = getArguments().getBoolean("is_constructor");
        // true selects the constructor message, false the postprocessing one.
        int messageResId = isConstructor ? R.string.constructor_video_apply_alert : R.string.postprocessing_video_apply_alert;
		// The negative button has no listener and only closes; the key listener handles the back
		// key.
		return new MaterialAlertDialogBuilder(getContext(), R.style.Theme_Photo_Styled_Dialog)
				.setOnKeyListener(new OnAnalyticsBackKeyListener(this))
				.setMessage(messageResId)
				.setPositiveButton(R.string.postprocessing_ask_animated_apply, positiveListener)
				.setNegativeButton(R.string.cancel, null)
				.create();
	}
}
