/*
 * Static helpers for sign-in and for property masks. auth chooses between the migrate call and the
 * plain auth call. The two mask methods convert a comma-separated list of short property codes to
 * an int bit mask and back, so each form of the same set round-trips.
 */
package com.velvador.photostudio.client;

import android.content.Context;
import android.text.TextUtils;

import com.velvador.photostudio.models.SocialProvider;
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class ApiHelper {

	/**
	 * Returns an unsent call, which the caller executes or enqueues. The device id is read from
	 * the static AnalyticsDeviceInfo.idfa right after getInstanceWithCallback, and
	 * provider.getName() is sent to either endpoint.
	 */
	public static Call<CompositionAPI.AuthResult> auth(Context context, SocialProvider provider, String accessToken, boolean migrate) {
		AnalyticsDeviceInfo.getInstanceWithCallback(context, null);
		String deviceId = AnalyticsDeviceInfo.idfa;
		CompositionAPI api = RestClient.getClient(context);
		return migrate ? api.migrate(provider.getName(), accessToken, deviceId) : api.auth(provider.getName(), accessToken, deviceId);
	}

	public static int getFixedMask(String fixedString) {
		// Strings shorter than three characters yield 0, and unknown codes are skipped, so
		// "pos,scl,foo" gives 1|4 = 5.
		if (null == fixedString || fixedString.length() < 3) return 0;
		String[] parts = fixedString.split(",");
		int res = 0;
		for (String part : parts) {
			switch (part) {
				case "pos":
					res |= 1;
					break;
				case "rot":
					res |= 2;
					break;
				case "scl":
					res |= 4;
					break;
				case "txt":
					res |= 0x10;
					break;
				case "clr":
					res |= 0x20;
					break;
				case "stl":
					res |= 0x80;
					break;
				case "del":
					res |= 8;
					break;
				case "tfc":
					res |= 0x40;
					break;
			}
		}
		return res;
	}

	/**
	 * Output order is fixed by these checks, not by bit order, so 0x45 gives "pos,scl,tfc"
	 * whatever order the input string had.
	 */
	public static String getFixedPropsString(int mask) {
		if (mask == 0) return null;
		List<String> list = new ArrayList<>();
		if ((mask & 1) != 0) list.add("pos");
		if ((mask & 2) != 0) list.add("rot");
		if ((mask & 4) != 0) list.add("scl");
		if ((mask & 0x10) != 0) list.add("txt");
		if ((mask & 0x20) != 0) list.add("clr");
		if ((mask & 0x40) != 0) list.add("tfc");
		if ((mask & 0x80) != 0) list.add("stl");
		if ((mask & 8) != 0) list.add("del");
		return TextUtils.join(",", list);
	}
}
