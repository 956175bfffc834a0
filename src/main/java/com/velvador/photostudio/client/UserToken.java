/*
 * Holds the access token and its social provider as an immutable snapshot, loaded lazily from the
 * access_token SharedPreferences file. Each change builds a new snapshot, persists it, and swaps
 * the static instance under the class lock. setToken also passes the signed-in user to Profile, so
 * the token and the profile are updated together.
 */
package com.velvador.photostudio.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.velvador.photostudio.models.SocialProvider;

public class UserToken {
	public static final String PREFS_NAME = "access_token";

	private static final String TOKEN_KEY = "token";
	private static volatile UserToken instance;
	private final String token;
	private final SocialProvider provider;

	private UserToken(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		token = prefs.getString(TOKEN_KEY, null);
		provider = SocialProvider.fromPrefs(prefs);
	}

	private UserToken(String token, SocialProvider provider) {
		this.token = token;
		this.provider = provider;
	}

	/**
	 * setToken with a null result already clears Profile and notifies. The Profile.clear that
	 * follows then finds an empty profile and returns without a second notification.
	 */
	public static void clear(Context context) {
		setToken(context, null, null, null);
		Profile.clear(context);
	}

	/**
	 * Acts only when a provider is stored and the server's user reports a different one. The token
	 * is kept and only the provider is rewritten.
	 */
	public static void correctSocialProvider(Context context, CompositionAPI.User me) {
		UserToken token = getInstance(context);
		if (token.provider == null || me == null) {
			return;
		}

		SocialProvider socialProvider = SocialProvider.fromSocialItem(me.getValidSocialItem());
		if (socialProvider == null || token.provider == socialProvider) {
			return;
		}

		synchronized (UserToken.class) {
			SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
			SocialProvider.writeToPrefs(editor, socialProvider).apply();
			instance = new UserToken(getInstance(context).token, socialProvider);
		}
	}

	private static UserToken getInstance(Context context) {
		if (instance == null) {
			synchronized (UserToken.class) {
				if (instance == null) {
					instance = new UserToken(context);
				}
			}
		}
		return instance;
	}

	public static SocialProvider getSocialProvider(Context context) {
		return getInstance(context).provider;
	}

	public static String getToken(Context context) {
		return getInstance(context).token;
	}

	/**
	 * Any non-null token counts, including an empty string.
	 */
	public static boolean hasToken(Context context) {
		return getInstance(context).token != null;
	}

	public static void setToken(Context context, SocialProvider p, CompositionAPI.AuthResult authResult, Profile.Gender gender) {
		final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

		UserToken old = getInstance(context);
		String token = authResult != null ? authResult.token : null;
		boolean changed = !TextUtils.equals(old.token, token);
		// The prefs are written and RestClient.tokenChanged runs only when the token text or the
		// provider differs from the stored one.
		if (changed || old.provider != p) {
			synchronized (UserToken.class) {
				if (token == null) {
					editor.remove(TOKEN_KEY);
				} else {
					editor.putString(TOKEN_KEY, token);
				}
				SocialProvider.writeToPrefs(editor, p);
				editor.apply();

				instance = new UserToken(token, p);
			}

			RestClient.tokenChanged();
		}

		// Runs even when nothing changed. Profile is notified for every provider except Instagram,
		// including a null one.
		Profile.setSelfUser(context, authResult != null ? authResult.me : null, gender, p != SocialProvider.Instagram);
	}

}
