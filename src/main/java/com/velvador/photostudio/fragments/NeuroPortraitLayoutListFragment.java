/*
 * Lists the host activity's portrait layouts in a RecyclerView backed by a single
 * NeuroPortraitLayoutGroup inside a GroupRecyclerViewAdapter. The view model comes from the host
 * NeuroPortraitLayoutActivity. A LayoutGroupListener built with the fragment, activity and model
 * handles the group's events. Three LiveData observers bound to this fragment track the layouts,
 * the ready-layout count and the current layout.
 */
package com.velvador.photostudio.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.activities.NeuroPortraitLayoutActivity;
import com.velvador.photostudio.adapters.GroupRecyclerViewAdapter;
import com.velvador.photostudio.adapters.groups.GroupAdapter;
import com.velvador.photostudio.adapters.groups.NeuroPortraitLayoutGroup;
import com.velvador.photostudio.controls.recycler.ListSpacingItemDecoration;
import com.velvador.photostudio.models.neuroport.NeuroLayoutsViewModel;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;

import unnamed.CurrentLayoutObserver;
import unnamed.LayoutGroupListener;
import unnamed.LayoutsObserver;
import unnamed.ReadyCountObserver;

public class NeuroPortraitLayoutListFragment extends ToolbarFragment {
    public static final String TAG = UtilsCommon.getTag(NeuroPortraitLayoutListFragment.class.getSimpleName());

    public static NeuroPortraitLayoutListFragment newInstance() {
        return new NeuroPortraitLayoutListFragment();
    }

    public RecyclerView recyclerView;

    public GroupRecyclerViewAdapter adapter;

    public NeuroPortraitLayoutGroup layoutGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.neuro_portraits_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast means only a NeuroPortraitLayoutActivity can host this fragment; any other host
        // throws ClassCastException here.
        NeuroPortraitLayoutActivity activity = (NeuroPortraitLayoutActivity) getToolbarActivity();

        final NeuroLayoutsViewModel model = activity.layoutsViewModel;

        recyclerView = view.findViewById(android.R.id.list);

        recyclerView.addItemDecoration(new ListSpacingItemDecoration(activity.getResources()
                .getDimensionPixelSize(R.dimen.postprocessing_effect_list_divider)));
        // The pool comes from the activity, so item views can be reused across every RecyclerView
        // that shares it.
        recyclerView.setRecycledViewPool(activity.getRecycledViewPool());

        ArrayList<GroupAdapter> adapters = new ArrayList<>(1);

        layoutGroup = new NeuroPortraitLayoutGroup(activity, new LayoutGroupListener(this, activity, model));

        // Bound to the view lifecycle, so the observers are removed when the view is destroyed and
        // registered again with a new view. They receive values only once that lifecycle is
        // started, after the adapter below is set.
        model.getLayouts().observe(getViewLifecycleOwner(), new LayoutsObserver(this));
        model.getReadyLayoutCount().observe(getViewLifecycleOwner(), new ReadyCountObserver(this, model));
        model.getCurrentLayout().observe(getViewLifecycleOwner(), new CurrentLayoutObserver(this));

        adapters.add(layoutGroup);

        adapter = new GroupRecyclerViewAdapter(TAG, adapters);
        recyclerView.setAdapter(adapter);
    }

}
