package com.velvador.photostudio.utils.autocomplete;

import android.text.Editable;

/**
 * Hears what the popup does; both methods do nothing unless overridden.
 */
public interface AutocompleteCallback<T> {

    /** An item was chosen; true when the callback changed the text itself. */
    default boolean onPopupItemClicked(Editable editable, T item) {
        return false;
    }

    default void onPopupVisibilityChanged(boolean shown) {
    }
}
