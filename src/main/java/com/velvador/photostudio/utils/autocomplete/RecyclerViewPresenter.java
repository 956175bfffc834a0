package com.velvador.photostudio.utils.autocomplete;

import android.content.Context;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A presenter whose popup is a vertical RecyclerView. Subclasses give the adapter and fill it on
 * each query.
 */
public class RecyclerViewPresenter<T> extends AutocompletePresenter<T> {

    @Nullable
    public RecyclerView recycler;

    public RecyclerViewPresenter(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        if (recycler == null) {
            recycler = new RecyclerView(context);
            recycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            recycler.setAdapter(instantiateAdapter());
        }
        return recycler;
    }

    /** The adapter of the list; none by default. */
    @Nullable
    protected RecyclerView.Adapter<?> instantiateAdapter() {
        return null;
    }

    /** Fills the list for the query; nothing by default. */
    @Override
    public void onQuery(@Nullable CharSequence query) {
    }
}
