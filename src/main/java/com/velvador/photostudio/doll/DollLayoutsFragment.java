/*
 * Hosts the doll layout and style lists as child fragments, plus an error panel with retry and a
 * share button. Both lists are created only when their containers do not already hold the right
 * fragment type. Retry, share and the view model's layout state are each handled by a separate
 * listener or observer, given the views they update.
 */
package com.velvador.photostudio.doll;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.velvador.photostudio.fragments.ToolbarFragment;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import icepick.State;

import unnamed.DollRetryClickListener;
import unnamed.DollShareClickListener;
import unnamed.DollStateObserver;

public class DollLayoutsFragment extends ToolbarFragment {

  public static final String TAG = UtilsCommon.makeTag(DollLayoutsFragment.class.getSimpleName());

  /**
   * Saved and restored with the fragment's instance state through Icepick.
   */
  @State public boolean mNextAdOnResult;

  @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.doll_layouts_fragment, container, false);
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    final DollActivity a = (DollActivity)requireActivity();
    final DollViewModel viewModel = a.viewModel;
    final FragmentManager fm = getChildFragmentManager();

    // After recreation the child manager restores its fragments, so the check keeps a second list
    // from being added.
    if (!(fm.findFragmentById(R.id.doll_layout_list) instanceof DollLayoutListFragment)) {
      final Fragment fragment = new DollLayoutListFragment();
      fragment.setArguments(new Bundle());
      // Allowing state loss lets the commit go through even when it comes after state has been
      // saved.
      fm.beginTransaction().replace(R.id.doll_layout_list, fragment, DollLayoutListFragment.TAG).commitAllowingStateLoss();
    }

    if (!(fm.findFragmentById(R.id.doll_style_list) instanceof DollStyleListFragment)) {
      final Fragment fragment = new DollStyleListFragment();
      fragment.setArguments(new Bundle());
      fm.beginTransaction().replace(R.id.doll_style_list, fragment, DollStyleListFragment.TAG).commitAllowingStateLoss();
    }

    final View errorContainer = view.findViewById(R.id.error_container);
    final TextView errorText = view.findViewById(R.id.error_text);

    view.findViewById(R.id.retry_button).setOnClickListener(new DollRetryClickListener(this, viewModel));

    final FloatingActionButton shareFab = view.findViewById(R.id.share_fab);
    shareFab.setOnClickListener(new DollShareClickListener(this, viewModel, a));

    // The observer receives the error views, child manager, share button and activity, so it can
    // switch between results and errors.
    viewModel.layoutState.observe(getViewLifecycleOwner(),
        new DollStateObserver(this, errorContainer, fm, shareFab, a, errorText));
  }

}
