/*
 * Searches tags over the network and lists them, and opens a tag's composition screen when an item
 * is tapped. onViewCreated creates the API client and adapter, then runs an empty search, which
 * loads the best tags. performSearch cancels any earlier call and shows the progress bar. The
 * enqueued callback then shows the list, an error or the nothing-found view. searchCall holds the
 * one active request, shared by performSearch and its callbacks.
 */
package com.velvador.photostudio.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.velvador.photostudio.activities.CompositionTagActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.adapters.OnItemClickListener;
import com.velvador.photostudio.adapters.TagSearchListAdapter;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.client.RestClient;
import com.velvador.photostudio.utils.ErrorHandler;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TagSearchFragment extends SearchFragment {
    public CompositionAPI apiClient;
    public TagSearchListAdapter tagAdapter;
    public Call<List<CompositionAPI.Tag>> searchCall;

    static {
        UtilsCommon.makeLogTag(TagSearchFragment.class.getSimpleName());
    }

    @Override
    public int getNothingFoundTextRes() {
        return R.string.search_nothing_found;
    }

    @Override
    public int getHintTextRes() {
        return R.string.search_tags;
    }

    /**
     * Does nothing until onViewCreated has set apiClient. An empty query asks for the best tags;
     * any other query asks for hints. An earlier call is cancelled, depending on its isCanceled() result,
     * before a new one replaces it.
     */
    @Override
    public void performSearch(String query) {
        if (apiClient == null)
            return;
        if (searchCall != null && !searchCall.isCanceled()) {
            searchCall.cancel();
        }
        searchCall = TextUtils.isEmpty(query) ? apiClient.searchBest() : apiClient.searchHints(query);

        // Hides both result views and shows progress until a callback runs.
        nothingFoundView.setVisibility(View.INVISIBLE);
        searchList.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        searchCall.enqueue(new Callback<List<CompositionAPI.Tag>>() {
            @Override
            public void onFailure(Call<List<CompositionAPI.Tag>> call, Throwable t) {
                // Callbacks can arrive after the fragment is gone, so they stop before touching
                // its views.
                if (UtilsCommon.isFragmentUnavailable(TagSearchFragment.this))
                    return;

                TagSearchFragment.this.showSearchList();
                // When call.isCanceled() is true the error and results are not shown; the nothing-found
                // state from the line above stays.
                if (call.isCanceled())
                    return;

                ErrorHandler.showErrorToast(getContext(), t);
                showResults();
            }

            @Override
            public void onResponse(Call<List<CompositionAPI.Tag>> call, Response<List<CompositionAPI.Tag>> response) {
                if (UtilsCommon.isFragmentUnavailable(TagSearchFragment.this))
                    return;

                TagSearchFragment.this.showSearchList();
                // Only when the handler returns true is the body used. A null body counts as an
                // empty list, and an empty list shows the nothing-found view in place of the list.
                if (ErrorHandler.handleResponseError(getContext(), response)) {
                    final List<CompositionAPI.Tag> tags = response.body();
                    tagAdapter.tags = tags == null ? Collections.emptyList() : tags;
                    tagAdapter.notifyDataSetChanged();

                    if (tagAdapter.getItemCount() <= 0) {
                        searchList.setVisibility(View.INVISIBLE);
                        nothingFoundView.setVisibility(View.VISIBLE);
                    }
                } else {
                    showResults();
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        Context context = getContext();
        // apiClient is set here. performSearch returns early until then, so the initial search
        // below is the first one sent.
        this.apiClient = RestClient.getClient(context);
        this.tagAdapter = new TagSearchListAdapter(context, new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, View itemView) {
                if (UtilsCommon.isFragmentUnavailable(TagSearchFragment.this))
                    return;

                // Taps on a holder that has no adapter position, such as one being removed, and on
                // a position with no tag, are ignored.
                final int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION)
                    return;
                final CompositionAPI.Tag tag = tagAdapter.getTag(pos);
                if (tag == null)
                    return;

                Context context = getContext();

                // Logs the tapped tag with "search" as its source, then opens the composition
                // screen for that term in the host's theme.
                AnalyticsEvent.logTagSearchDone(context, tag.term, "search", null);

                Intent intent = CompositionTagActivity.newIntent(context, tag.term);
                ToolbarActivity.withThemeExtra(getActivity(), intent);
                context.startActivity(intent);
            }
        });
        searchList.setAdapter(tagAdapter);

        performSearch("");
    }
}
