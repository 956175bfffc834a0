/*
 * Chooses a set of shared-preference names from the concrete type of the given context and hands
 * them, with the application context, to a PrefsCleaner started through KtUtils.runAsync. The
 * application entry type gets the common names plus its own. Each of the two activity types gets
 * only its own list, and any other context starts nothing.
 */
package com.velvador.photostudio.utils;

import android.content.Context;

import com.velvador.photostudio.PhotoLab;
import com.velvador.photostudio.activities.CropNRotateActivity;
import com.velvador.photostudio.activities.MainActivity;
import com.velvador.photostudio.db.DbImpl;
import com.velvador.photostudio.fragments.EasterEggDialogFragment;
import com.velvador.photostudio.fragments.RateUsDialogFragment;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.Arrays;

import unnamed.PrefsCleaner;

public class PrefsPreloader {
	public static final String TAG = UtilsCommon.makeLogTag(PrefsPreloader.class.getSimpleName());
	public static final String[] commonPrefKeys = {
			AnalyticsWrapper.logTag, EasterEggDialogFragment.prefsName, "remote_config", "VMAnalyticProv",
			AnalyticsDeviceInfo.preferencesName, "current_profile", "firstrun", DbImpl.logTag
	};

	public static final String[] labPrefKeys = {Settings.TAG, "composition_client", "access_token", "app_first_run_show_drawer"};
	public static final String[] mainPrefKeys = {PermissionHelper.tag, "com.jaltatec.instagramhelper.SharedPrefUtils", "verification_data"};
	public static final String[] cropPrefKeys = {RateUsDialogFragment.TAG};

	public static void preloadPrefs(Context context) {
		if (context instanceof PhotoLab) {
			// Builds one array with the common names followed by the lab names: copyOf keeps the 8
			// common entries and pads the array to 12, then arraycopy writes the 4 lab names into
			// slots 8 to 11.
			String[] names = Arrays.copyOf(commonPrefKeys, commonPrefKeys.length + labPrefKeys.length);
			System.arraycopy(labPrefKeys, 0, names, commonPrefKeys.length, labPrefKeys.length);
			KtUtils.runAsync(new PrefsCleaner(names, context.getApplicationContext()));
		} else if (context instanceof MainActivity) {
			KtUtils.runAsync(new PrefsCleaner(mainPrefKeys, context.getApplicationContext()));
		} else if (context instanceof CropNRotateActivity) {
			KtUtils.runAsync(new PrefsCleaner(cropPrefKeys, context.getApplicationContext()));
		}
	}
}
