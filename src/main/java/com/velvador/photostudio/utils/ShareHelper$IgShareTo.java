/*
 * Pairs each share destination's string value with the activity class name that handles it.
 * fromValue scans every constant and returns the one whose value equals the argument, or null for
 * an unknown or null value.
 */
package com.velvador.photostudio.utils;

public enum ShareHelper$IgShareTo {
	Feed("feed", "com.instagram.share.handleractivity.ShareHandlerActivity"),
	Stories("stories", "com.instagram.share.handleractivity.StoryShareHandlerActivity"),
	Direct("direct", "com.instagram.direct.share.handler.DirectExternalPhotoShareActivity");

	public final String className;
	public final String value;

	private ShareHelper$IgShareTo(final String value, final String className) {
		this.value = value;
		this.className = className;
	}

	public static ShareHelper$IgShareTo fromValue(String value) {
		ShareHelper$IgShareTo[] values;
		for (int length = (values = values()).length, i = 0; i < length; ++i) {
			final ShareHelper$IgShareTo to = values[i];
			if (to.value.equals(value)) return to;
		}
		return null;
	}
}
