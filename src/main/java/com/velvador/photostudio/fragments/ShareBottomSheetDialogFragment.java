/*
 * Bottom sheet offering to share or copy a single link. showWithDetails dismisses any sheet under
 * the same tag, passes the link and the optional menu and screen names as arguments, and adds the
 * new sheet. onCreateDialog copies those arguments into fields and expands the sheet once it is
 * shown. Button taps and cancellation go through trackEvent, which logs only when all three values
 * are non-empty. A button tap on a live fragment always ends by dismissing the sheet.
 */
package com.velvador.photostudio.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.elevation.SurfaceColors;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.Icepick;

public class ShareBottomSheetDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {
	public static final String TAG = UtilsCommon.getTag(ShareBottomSheetDialogFragment.class.getSimpleName());

	/**
	 * With null menu and screen names, trackEvent never logs for a sheet opened this way.
	 */
	public static ShareBottomSheetDialogFragment showLink(FragmentManager fm, String link) {
		return showWithDetails(fm, link, null, null);
	}

	public static ShareBottomSheetDialogFragment showWithDetails(FragmentManager fm, String link,
		String menuName,  String screenName) {
		// Keeps one sheet under TAG: an existing one is dismissed, even after state was saved,
		// before the new one is added.
		Fragment prev = fm.findFragmentByTag(TAG);
		if (prev instanceof ShareBottomSheetDialogFragment) {
			((ShareBottomSheetDialogFragment)prev).dismissAllowingStateLoss();
		}

		DialogFragment df = new ShareBottomSheetDialogFragment();

		Bundle args = new Bundle();
		args.putString("link", link);
		args.putString("menu_name", menuName);
		args.putString("screen_name", screenName);
		df.setArguments(args);

		// Adds the sheet without a container view
		fm.beginTransaction().add(df, TAG).commitAllowingStateLoss();

		return (ShareBottomSheetDialogFragment)df;
	}

	public String link;
	public String menuName;
	public String screenName;

	public ShareBottomSheetDialogFragment() {
		super();
	}

	public final void trackEvent(String action) {
		// The fields are filled in onCreateDialog, so calls before that return without logging.
		if (UtilsCommon.isDead(this) || TextUtils.isEmpty(screenName) ||
				TextUtils.isEmpty(menuName) || TextUtils.isEmpty(link)) {
			return;
		}

		AnalyticsEvent.logMenuItemTapped(getContext(), action, menuName, screenName, link, null);
	}

	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
		super.onCancel(dialog);

		trackEvent("cancel");
	}

	@Override
	public void onClick(View v) {
		if (UtilsCommon.isDead(this)) {
			return;
		}

		// An empty link skips both actions, but the sheet is still dismissed.
		if (!TextUtils.isEmpty(link)) {
			int id = v.getId();
			if (id == R.id.share) {
				trackEvent("share");
				Utils.shareText(getActivity(), link);
			} else if (id == R.id.copy_link) {
				trackEvent("copy_url");
				Utils.copyToClipboard(getActivity(), "Link", link);
			}
		}

		dismissAllowingStateLoss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Arguments and saved state go through prepareBundles before super.onCreate and the
		// Icepick restore read them.
		UtilsCommon.prepareBundles(getContext(), getArguments(), savedInstanceState);

		super.onCreate(savedInstanceState);

		Icepick.restoreInstanceState(this, savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle arguments = getArguments();

		String link = arguments.getString("link");

		// Without a link the sheet dismisses itself and returns the base dialog, with no fields
		// set and no listeners attached.
		if (TextUtils.isEmpty(link)) {
			dismissAllowingStateLoss();
			return super.onCreateDialog(savedInstanceState);
		}

		this.link = link;

		menuName = arguments.getString("menu_name");
		screenName = arguments.getString("screen_name");

		BottomSheetDialog result = (BottomSheetDialog)super.onCreateDialog(savedInstanceState);

		result.setOnKeyListener(new BaseDialogFragment.OnAnalyticsBackKeyListener(this));

		result.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				try {
					// Once shown, the sheet's container is put into the expanded state; any
					// failure is printed rather than thrown out of the show callback.
					FrameLayout bottomSheet = ((BottomSheetDialog)dialog).findViewById(com.google.android.material.R.id.design_bottom_sheet);
					if (bottomSheet != null) {
						BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
						behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		});

		Window window = result.getWindow();
		// The navigation bar takes the SURFACE_3 elevation colour where the system supports
		// setting it.
		if (UtilsCommon.isNavigationBarColorSupported() && (window != null)) {
			window.setNavigationBarColor(SurfaceColors.SURFACE_3.getColor(requireContext()));
		}

		return result;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.bottom_sheet_menu, container, false);

		// Both buttons route to onClick, which tells them apart by view id.
		result.findViewById(R.id.share).setOnClickListener(this);
		result.findViewById(R.id.copy_link).setOnClickListener(this);

		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Pairs with the Icepick restore in onCreate.
		Icepick.saveInstanceState(this, outState);
	}
}
