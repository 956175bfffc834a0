package com.velvador.photostudio.utils.autocomplete;

import android.content.Context;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Gives the popup its view and fills it for a query.
 */
public abstract class AutocompletePresenter<T> {

    /** Lets the presenter report a chosen item to the Autocomplete that shows it. */
    public interface ClickProvider<T> {
        void click(T item);
    }

    public final Context context;
    @Nullable
    public ClickProvider<T> clickProvider;

    public AutocompletePresenter(Context context) {
        this.context = context;
    }

    public void registerClickProvider(ClickProvider<T> provider) {
        this.clickProvider = provider;
    }

    /** The view the popup shows. */
    public abstract View getView();

    /** The text after the trigger changed; null when the popup opens without a query. */
    public abstract void onQuery(@Nullable CharSequence query);

    public void onViewShown() {
    }

    public void onViewHidden() {
    }
}
