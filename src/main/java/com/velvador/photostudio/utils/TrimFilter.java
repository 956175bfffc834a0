package com.velvador.photostudio.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Drops a typed line break when the current line holds only whitespace. For example, typing "\n"
 * after "\n   " inserts nothing.
 */
public class TrimFilter implements InputFilter {
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// Only applies to an insertion that starts with a line break
		if (source.length() <= start || end <= start || source.charAt(start) != '\n') return null;

		char prev;
		// Walk from edit point to the start of line
		for (; dstart > 0; dstart--) {
			if ((prev = dest.charAt(dstart - 1)) == '\n') {
				return source.subSequence(start + 1, end);
			} else if (!Character.isWhitespace(prev)) {
				return null;
			}
		}
		// A line break is kept when only whitespace, or nothing, lies before it up to the start of
		// the text.
		return null;
	}
}
