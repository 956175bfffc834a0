/*
 * Shows the horizontal list of doll layouts inside the doll screen. It hosts a
 * DollLayoutGroupAdapter wrapped in a GroupRecyclerViewAdapter. It shares the activity's recycled
 * view pool and spaces cells with DollAdaptiveItemDecoration. The view model's selected style,
 * selected layout and layout state are observed so the list can follow changes made elsewhere.
 */
package com.velvador.photostudio.doll;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.fragments.ToolbarFragment;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;

import unnamed.DollLayoutItemClickListener;
import unnamed.DollLayoutListStateObserver;
import unnamed.DollLayoutObserver;
import unnamed.DollLayoutStyleObserver;

public class DollLayoutListFragment extends ToolbarFragment {

  public static final String TAG = UtilsCommon.makeTag(DollLayoutListFragment.class.getSimpleName());

  /**
   * Public so the observers and the click listener built with this fragment can reach the adapter.
   */
  public DollLayoutGroupAdapter layoutAdapter;
  public GroupRecyclerViewAdapter adapter;

  @Nullable @Override public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                                               Bundle savedInstanceState) {
    return inflater.inflate(R.layout.doll_layouts_list, container, false);
  }

  @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Host must be a DollActivity; any other activity fails the cast, and a null activity fails on
    // the view model read.
    final DollActivity activity = (DollActivity)getActivity();
    final DollViewModel viewModel = activity.viewModel;

    final RecyclerView list = view.findViewById(android.R.id.list);
    // Sharing the activity's pool lets holders be reused across the doll screen's lists.
    list.setRecycledViewPool(activity.getRecycledViewPool());
    // The 12 dp subtracted from the screen width and the 78 dp item width feed the margin
    // calculation.
    int width = getResources().getDisplayMetrics().widthPixels - UtilsCommon.dpToPx(12);
    list.addItemDecoration(new DollAdaptiveItemDecoration(width, UtilsCommon.dpToPx(78)));

    final ArrayList<GroupAdapter> adapters = new ArrayList<>(1);
    layoutAdapter = new DollLayoutGroupAdapter(activity, new DollLayoutItemClickListener(this, activity, viewModel));
    // Observers are bound to the view lifecycle, so they stop when the view is destroyed and are
    // registered anew if it is recreated.
    viewModel.selectedStyle.observe(getViewLifecycleOwner(),
        new DollLayoutStyleObserver(this));
    viewModel.selectedLayout.observe(getViewLifecycleOwner(), new DollLayoutObserver(this));
    viewModel.layoutState.observe(getViewLifecycleOwner(),
        new DollLayoutListStateObserver(this));
    adapters.add(layoutAdapter);
    // The group adapter is given the single layout group; the RecyclerView only ever sees this
    // wrapper.
    adapter = new GroupRecyclerViewAdapter(TAG, adapters);
    list.setAdapter(adapter);
  }
}
