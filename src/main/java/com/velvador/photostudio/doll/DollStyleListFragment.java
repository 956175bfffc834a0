/*
 * Fragment that hosts the doll style list. It wires a RecyclerView to a single
 * DollStyleGroupAdapter and subscribes to the activity's view model for the style list state and
 * the selected style. It must run inside DollActivity, whose view model and recycled view pool it
 * uses, and it reads that activity when the view is created.
 */
package com.velvador.photostudio.doll;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.fragments.ToolbarFragment;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;

import unnamed.DollStyleItemClickListener;
import unnamed.DollStyleListStateObserver;
import unnamed.DollStyleObserver;

public class DollStyleListFragment extends ToolbarFragment {
    public static final String TAG = UtilsCommon.createTag(DollStyleListFragment.class.getSimpleName());

    /**
     * Assigned in onViewCreated, so both are null until the view exists.
     */
    public GroupRecyclerViewAdapter adapter;
    public DollStyleGroupAdapter styleAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.doll_style_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DollActivity activity = (DollActivity) getActivity();
        DollViewModel viewModel = activity.viewModel;

        RecyclerView recyclerView = view.findViewById(android.R.id.list);
        // Sharing the activity's pool lets row views be reused by every list attached to the same
        // pool.
        recyclerView.setRecycledViewPool(activity.getRecycledViewPool());

        // Sized from the screen width minus 16dp, together with a 69dp measure.
        DollAdaptiveItemDecoration itemDecoration = new DollAdaptiveItemDecoration(
                getResources().getDisplayMetrics().widthPixels - UtilsCommon.dpToPx(16), UtilsCommon.dpToPx(69)
        );
        recyclerView.addItemDecoration(itemDecoration);

        ArrayList<GroupAdapter> adapters = new ArrayList<>(1);
        // Clicks are routed to a listener that holds this fragment, the activity and the view
        // model.
        adapters.add(styleAdapter = new DollStyleGroupAdapter(activity, new DollStyleItemClickListener(this, activity, viewModel)));
        recyclerView.setAdapter(adapter = new GroupRecyclerViewAdapter(TAG, adapters));

        // Observing with the view lifecycle owner ties both subscriptions to this view, so they
        // stop when the view is destroyed and are not doubled when it is recreated.
        viewModel.styleListState.observe(getViewLifecycleOwner(), new DollStyleListStateObserver(this));
        viewModel.selectedStyle.observe(getViewLifecycleOwner(), new DollStyleObserver(this));
    }
}
