package com.velvador.photostudio.utils.autocomplete;

import android.text.Spannable;

/**
 * Decides, from the text and the caret, when the popup shows, what it is queried with and when it
 * goes away.
 */
public interface AutocompletePolicy {
    boolean shouldShowPopup(Spannable text, int cursorPos);

    boolean shouldDismissPopup(Spannable text, int cursorPos);

    CharSequence getQuery(Spannable text);

    void onDismiss(Spannable text);
}
