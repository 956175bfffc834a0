/*
 * Shows a horizontal row of tag chips fetched through a RetrofitLoader registered under loader id
 * 563432. onViewCreated reads the optional uid argument and builds the adapter, then
 * onActivityCreated starts the loader, whose TagsLoader receives that uid; onSuccess swaps the
 * fetched tags into the adapter. onError destroys the loader so that onStart or loadTagsIfNeeded,
 * which act only when no loader is registered, can start a fresh load. Tapping a chip logs an
 * analytics event, then either opens search in MainActivity for the shared moreTag or launches
 * CompositionTagActivity for the tag's term.
 */
package com.velvador.photostudio.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.photostudio.activities.CompositionTagActivity;
import com.velvador.photostudio.activities.MainActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.TagChipAdapter;
import com.velvador.photostudio.broadcasts.ConnectionLiveData;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.client.RestClient;
import com.velvador.photostudio.loaders.RetrofitLoader;
import com.velvador.photostudio.loaders.TagsLoader;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

import unnamed.RestoreConnectionListener;

public class TagsListFragment extends ToolbarFragment implements RetrofitLoader.Callback<List<CompositionAPI.Tag>> {
    public static final String TAG = UtilsCommon.getTag(TagsListFragment.class.getSimpleName());
    public RecyclerView recyclerView;

    public Integer uid;
    public TagChipAdapter adapter;

    /**
     * A null uid leaves the key out of the bundle entirely, which onViewCreated turns back into a
     * null uid rather than 0.
     */
    public static TagsListFragment newInstance(final Integer uid) {
        final Bundle extras = new Bundle();
        if(uid != null) {
            extras.putInt(Intent.EXTRA_UID, uid);
        }
        final TagsListFragment f = new TagsListFragment();
        f.setArguments(extras);
        return f;
    }

    @Override
    public RetrofitLoader<List<CompositionAPI.Tag>, CompositionAPI> getLoader() {
        final Context context = requireContext();
        // The uid field is passed as it stands, so it must already be set by onViewCreated; the
        // raw cast bridges TagsLoader to the generic return type.
        return (RetrofitLoader) new TagsLoader(context, RestClient.getClient(context), this.uid);
    }

    @Override
    public void onSuccess(final List<CompositionAPI.Tag> tags) {
        // Results are dropped once the fragment is dead or before onViewCreated has created the
        // adapter.
        if (!UtilsCommon.isDead(this) && adapter != null) {
            // The count is read before the list is replaced, so refreshFrom receives the size of
            // the previously shown list.
            final int oldCount = adapter.getItemCount();
            adapter.tags = tags;
            adapter.refreshFrom(oldCount);
        }
    }

    public final void loadTags() {
        // Every loader lookup in this class (here, onError, loadTagsIfNeeded, onStart and the
        // click handler) uses this same id, so changing it means changing all of them.
        AppHelpers.startLoader(LoaderManager.getInstance(this), 563432, this);
    }

    @Override
    public void onError(Exception e) {
        if(UtilsCommon.isDead(this)) {
            return;
        }
        // Destroy the loader so that it is created again the next time tags are requested
        LoaderManager.getInstance(this).destroyLoader(563432);
    }

    /**
     * Unlike loadTags, this starts nothing while a loader is registered, so repeated calls do not
     * restart an in-flight or finished load.
     */
    public void loadTagsIfNeeded() {
        if(UtilsCommon.isDead(this)) {
            return;
        }
        // If we don't currently have a Loader, we need to create it.
        final Loader currentLoader = LoaderManager.getInstance(this).getLoader(563432);
        if (currentLoader == null) {
            loadTags();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.loadTags();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tags_list, container, false);
    }

    /**
     * Reloads on return to the foreground only if no loader exists, as after onError, and the
     * device is online.
     */
    @Override
    public void onStart() {
        super.onStart();
        final Context context = requireContext();
        final Loader currentLoader = LoaderManager.getInstance(this).getLoader(563432);
        if (currentLoader == null && UtilsCommon.isOnline(context)) {
            this.loadTags();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Context context = requireContext();

        // onActivityCreated runs after this method, so getLoader sees the uid set here.
        final Bundle args = getArguments();
        // The containsKey test is needed because getInt returns 0 for a missing key; without it, a
        // fragment created with a null uid would load tags for uid 0.
        this.uid = args != null && args.containsKey(Intent.EXTRA_UID) ?
                args.getInt(Intent.EXTRA_UID) : null;

        // The inflated root itself is cast, so fragment_tags_list must have a RecyclerView as its
        // root view.
        recyclerView = (RecyclerView) view;
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        adapter = new TagChipAdapter(context, new OnItemClickListener() {
            @Override
            public void onItemClick(final RecyclerView.ViewHolder holder, final View v) {
                if(UtilsCommon.isDead(TagsListFragment.this)) {
                    return;
                }

                // The listener reads the fragment's fields at click time rather than captured
                // values, so it rechecks them here.
                if(recyclerView == null || adapter == null) {
                    return;
                }

                // NO_POSITION means the holder is no longer bound, for example during a pending
                // update, and passing it to getItem would index out of range.
                final int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) {
                    return;
                }

                // Taps while isRecentlyPaused returns true are ignored entirely, including the
                // analytics event.
                if(!isRecentlyPaused()) {
                    final CompositionAPI.Tag tag = adapter.getItem(adapterPosition);
                    if (tag == null) {
                        return;
                    }
                    final FragmentActivity parentActivity = getActivity();
                    AnalyticsEvent.logTagTapped(
                            parentActivity,
                            tag,
                            false,
                            null,
                            adapterPosition
                    );
                    // moreTag is matched by identity, not by term; outside MainActivity it falls
                    // through and opens CompositionTagActivity like any other tag.
                    if(tag == TagChipAdapter.moreTag && parentActivity instanceof MainActivity) {
                        ((MainActivity) parentActivity).toggleSearch(true, true);
                    } else {
                        final Loader<?> currentLoader = LoaderManager.getInstance(TagsListFragment.this).getLoader(563432);
                        // The loader's startedFrom becomes the analytics source; it is null when
                        // onError has destroyed the loader or the loader is not a TagsLoader.
                        final String analyticStartedFrom = currentLoader instanceof TagsLoader ? ((TagsLoader) currentLoader).startedFrom : null;
                        final Intent intent = CompositionTagActivity.createIntent(
                                parentActivity,
                                tag.term,
                                false,
                                null,
                                analyticStartedFrom,
                                null,
                                null
                        );
                        // The theme extra is added to the intent before startActivity so the
                        // launched activity receives it.
                        ToolbarActivity.withThemeExtra(getToolbarActivity(), intent);
                        startActivity(intent);
                        // markLaunched runs only on this branch, after the activity has been
                        // started, not when the search is toggled.
                        markLaunched();
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);

        // Setup restoring connection
        ConnectionLiveData.observeConnection(context, this, new RestoreConnectionListener(this));
    }
}
