/*
 * Base screen for a text search that leaves the query handling and texts to subclasses. Each text
 * change is trimmed and lowercased, then compared with the last query in mLastTrimmedText, and
 * only a changed query reaches performSearch. The window's soft-input mode is set to resize while
 * the fragment is resumed. It goes back to pan on pause, when results are shown and when back is
 * pressed. On back or results, a MainBaseActivity host is asked to toggle search off.
 */
package com.velvador.photostudio.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.velvador.photostudio.activities.MainBaseActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

import java.util.Locale;

public abstract class SearchFragment extends ToolbarFragment {
	public static final String TAG = UtilsCommon.getTag(SearchFragment.class.getSimpleName());

	public RecyclerView searchList;
	public ProgressBar progressBar;
	public ImageButton closeButton;
	public EditText searchEditText;
	public TextView filterView;
	public TextView nothingFoundView;

	public abstract int getNothingFoundTextRes();

	public abstract int getHintTextRes();

	/**
	 * Last query passed to performSearch, null when the box is empty; the Icepick companion saves
	 * and restores it.
	 */
	@State
	public String mLastTrimmedText;

	public SearchFragment() {
		super();
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.search_fragment, container, false);
	}

	public void hideKeyboard() {
		if (!UtilsCommon.isDead(this) && (searchEditText != null)) {
			Utils.hideKeyboard(getActivity(), searchEditText);
		}
	}

	public void showResults() {
		if (UtilsCommon.isDead(this)) {
			return;
		}

		// Leaves resize mode and hides the keyboard, then shows the list over the progress bar;
		// unlike showSearchList, the nothing-found label is not touched.
		setSoftInputMode(false);
		hideKeyboard();

		searchList.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);

		// Only a MainBaseActivity host is asked to toggle search; other hosts keep their state.
		FragmentActivity activity = requireActivity();
		if (activity instanceof MainBaseActivity) {
			((MainBaseActivity)activity).toggleSearch(false, true);
		}
	}

	public abstract void performSearch(String query);

	@Override
	public void onPause() {
		// Pan mode is set before super.onPause, and the keyboard is hidden only when some view in
		// the activity holds focus.
		setSoftInputMode(false);
		super.onPause();

		View focus = getActivity().getCurrentFocus();
		if (focus != null) {
			focus.clearFocus();
			hideKeyboard();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Resize mode while resumed; the query box then takes focus and the keyboard opens, if the
		// view exists.
		setSoftInputMode(true);

		if (!UtilsCommon.isDead(this) && (searchEditText != null)) {
			Utils.focusAndShowKeyboard(getActivity(), searchEditText);
		}
	}

	/**
	 * true selects SOFT_INPUT_ADJUST_RESIZE and false SOFT_INPUT_ADJUST_PAN; a dead fragment or a
	 * missing window is ignored.
	 */
	public final void setSoftInputMode(boolean resize) {
		if (!UtilsCommon.isDead(this)) {
			Window window = requireActivity().getWindow();
			if (window != null) {
				window.setSoftInputMode((resize) ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			}
		}
	}

	/**
	 * Needs onViewCreated to have run, since the views are used without null checks.
	 */
	public void showSearchList() {
		nothingFoundView.setVisibility(View.INVISIBLE);
		searchList.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The host must be a ToolbarActivity, or this cast throws ClassCastException; the list
		// below reuses its shared RecycledViewPool.
		ToolbarActivity activity = (ToolbarActivity)requireActivity();

		Context context = requireContext();

		searchList = view.findViewById(R.id.search_list);
		searchList.setRecycledViewPool(activity.getRecycledViewPool());
		searchList.setNestedScrollingEnabled(false);
		progressBar = view.findViewById(R.id.progressbar);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
		searchList.setLayoutManager(linearLayoutManager);

		closeButton = view.findViewById(R.id.search_close_button);
		filterView = view.findViewById(R.id.search_filter);

		ImageButton backButton = view.findViewById(R.id.search_back_button);

		int textColor = Color.GRAY;

		// Progress 1 draws the icon fully as a back arrow, tinted with colorOnSurface resolved
		// from closeButton's theme, or gray when the attribute is missing.
		Drawable backDrawable = new DrawerArrowDrawable(context);
		((DrawerArrowDrawable)backDrawable).setColor(MaterialColors.getColor(closeButton, R.attr.colorOnSurface, textColor));
		((DrawerArrowDrawable)backDrawable).setProgress(1);

		backButton.setImageDrawable(backDrawable);

		searchEditText = view.findViewById(R.id.search_edit_text);

		// Hint and nothing-found texts come from the resource ids the subclass returns.
		searchEditText.setHint(getHintTextRes());
		nothingFoundView = view.findViewById(R.id.search_nothing_found);
		nothingFoundView.setText(getNothingFoundTextRes());

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (UtilsCommon.isDead(SearchFragment.this)) {
					return;
				}

				hideKeyboard();
				setSoftInputMode(false);

				FragmentActivity activity = requireActivity();
				if (activity instanceof MainBaseActivity) {
					MainBaseActivity mainActivity = (MainBaseActivity)activity;
					mainActivity.trackBackPressed(true);
					mainActivity.toggleSearch(false, true);
				}
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (UtilsCommon.isDead(SearchFragment.this)) {
					return;
				}

				// Clearing the text fires onTextChanged. If a query was active, that resets
				// mLastTrimmedText to null and calls performSearch(null).
				searchEditText.setText("");
				closeButton.setVisibility(View.GONE);
			}
		});

		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// no-op
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!UtilsCommon.isDead(SearchFragment.this)) {
					// Example: "  Cat " gives "cat", so a trailing space typed after "cat" is the
					// same query and no search runs; whitespace-only text gives "" rather than
					// null.
					String trimmed = TextUtils.isEmpty(s) ? null : s.toString().trim().toLowerCase(Locale.US);
					if (!TextUtils.equals(mLastTrimmedText, trimmed)) {
						mLastTrimmedText = trimmed;
						performSearch(trimmed);
					}
				}

				// Visibility follows the raw text, so whitespace-only input still shows the close
				// button.
				if (TextUtils.isEmpty(s)) {
					closeButton.setVisibility(View.GONE);
				} else {
					closeButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// no-op
			}
		});
	}
}
