package com.velvador.stickers.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.velvador.stickers.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces of the text stickers, by font id. A font id names a file in the assets folder
 * "fonts/" ("fonts/&lt;id&gt;.ttf" or ".otf"); the ids offered are R.array.stckr_ordered_font_ids.
 * Loaded typefaces are cached for the process.
 */
public final class AssetTypefaceManager {
	private static final String FONTS_DIR = "fonts/";
	private static final String[] EXTENSIONS = {"", ".ttf", ".otf"};
	private static final Map<String, Typeface> cache = new HashMap<>();

	private AssetTypefaceManager() {
	}

	/** The typeface of the font id; null when the id is empty or no such font is in the assets. */
	public static Typeface loadTypeface(Context context, String fontId) {
		if (context == null || TextUtils.isEmpty(fontId)) return null;
		synchronized (cache) {
			if (cache.containsKey(fontId)) {
				return cache.get(fontId);
			}
			Typeface typeface = null;
			for (String extension : EXTENSIONS) {
				try {
					typeface = Typeface.createFromAsset(context.getAssets(), FONTS_DIR + fontId + extension);
					break;
				} catch (RuntimeException e) {
					// not under this name
				}
			}
			cache.put(fontId, typeface);
			return typeface;
		}
	}

	/** Like loadTypeface, falling back to the default typeface. */
	public static Typeface getTypeface(Context context, String fontId) {
		final Typeface typeface = loadTypeface(context, fontId);
		return typeface != null ? typeface : Typeface.DEFAULT;
	}

	/**
	 * The id of a font offered by the font picker that matches the given name (case does not
	 * matter); the first offered font when none matches.
	 */
	public static String resolveTypefaceId(Context context, String font) {
		final String[] ids = context.getResources().getStringArray(R.array.stckr_ordered_font_ids);
		if (!TextUtils.isEmpty(font)) {
			for (String id : ids) {
				if (id.equalsIgnoreCase(font)) return id;
			}
		}
		return ids.length > 0 ? ids[0] : font;
	}
}
