/*
 * get returns a new instance and getSettings returns new default Settings on every call, with no
 * caching; preloadAsync does nothing.
 */
package com.velvador.kbd.models;

import android.content.Context;

import com.velvador.photostudio.models.config.Settings;

public class KbdStickersModel {

	public static KbdStickersModel get(Context context) {
		return new KbdStickersModel();
	}

    public static void preloadAsync(final Context context) {
    }

	public Settings getSettings() {
		return new Settings();
	}

}
