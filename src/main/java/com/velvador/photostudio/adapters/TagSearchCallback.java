/*
 * Handles the Retrofit result of one tag search for term on behalf of a HashTagPresenter. A
 * successful response replaces the adapter's tags and asks the list to redraw. Either outcome
 * clears presenter.pendingCall only if this call is still the pending one, so a newer search stays
 * tracked.
 */
package com.velvador.photostudio.adapters;

import android.util.Log;

import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TagSearchCallback implements Callback<List<CompositionAPI.Tag>> {
    public final HashTagPresenter presenter;
    public final CharSequence term;

    public TagSearchCallback(HashTagPresenter presenter, CharSequence term) {
        this.presenter = presenter;
        this.term = term;
    }

    @Override
    public void onFailure(Call<List<CompositionAPI.Tag>> call, Throwable t)
    {
        // Cancelled calls are not logged as warnings; only real failures are.
        if(call.isCanceled())
        {
            String message = "isCanceled: " + term;
        }
        else
        {
            Log.w("TagSearchCallback", "Tag search failed: " + term, t);
        }

        // The check compares object identity, so a stale call never clears the record of a newer
        // search.
        if(call == presenter.pendingCall)
        {
            presenter.pendingCall = null;
        }
    }

    @Override
    public void onResponse(Call<List<CompositionAPI.Tag>> call, Response<List<CompositionAPI.Tag>> response)
    {
        // If the presenter's context is dead, the method returns before pendingCall is cleared.
        if(UtilsCommon.isDead(presenter.context)) return;
        // An unsuccessful HTTP response leaves the tags shown so far unchanged.
        if(response.isSuccessful())
        {
            presenter.adapter.tags = response.body();
            presenter.adapter.notifyDataSetChanged();
        }

        if(call == presenter.pendingCall)
        {
            presenter.pendingCall = null;
        }
    }
}
