package com.velvador.photostudio.utils.autocomplete;

import android.text.Spannable;
import android.text.TextUtils;

/**
 * Shows the popup while the word at the caret starts with the trigger character, e.g. '#', and
 * queries with the rest of that word. With needSpaceBefore the trigger must start the text or
 * follow a space.
 */
public class CharPolicy implements AutocompletePolicy {

    public final char character;
    public final boolean needSpaceBefore;

    public CharPolicy(char character, boolean needSpaceBefore) {
        this.character = character;
        this.needSpaceBefore = needSpaceBefore;
    }

    /** The index of the trigger starting the word that ends at cursorPos, or -1. */
    public int findTrigger(CharSequence text, int cursorPos) {
        if (cursorPos < 0 || cursorPos > text.length()) return -1;
        for (int i = cursorPos - 1; i >= 0; i--) {
            char c = text.charAt(i);
            if (c == character) {
                if (needSpaceBefore && i > 0 && !Character.isWhitespace(text.charAt(i - 1))) return -1;
                return i;
            }
            if (Character.isWhitespace(c)) return -1;
        }
        return -1;
    }

    @Override
    public boolean shouldShowPopup(Spannable text, int cursorPos) {
        return findTrigger(text, cursorPos) != -1;
    }

    @Override
    public boolean shouldDismissPopup(Spannable text, int cursorPos) {
        return findTrigger(text, cursorPos) == -1;
    }

    @Override
    public CharSequence getQuery(Spannable text) {
        int end = android.text.Selection.getSelectionEnd(text);
        int start = findTrigger(text, end);
        return start == -1 || TextUtils.isEmpty(text) ? "" : text.subSequence(start + 1, end);
    }

    @Override
    public void onDismiss(Spannable text) {
    }
}
