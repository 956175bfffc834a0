package com.velvador.stickers.utils;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * Mime types from file extensions.
 */
public final class MimeUtils {

	private MimeUtils() {
	}

	/** The mime type of the file's extension; null when unknown. */
	public static String getMimeType(File file) {
		if (file == null) return null;
		final String name = file.getName();
		final int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1) return null;
		final String extension = name.substring(dot + 1).toLowerCase(Locale.US);
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}
}
