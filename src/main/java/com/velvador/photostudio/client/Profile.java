/*
 * Keeps the signed-in user's profile as a lazily loaded in-memory instance, mirrored in the
 * current_profile SharedPreferences file. Getters read from the instance, which is loaded from
 * prefs on first use. setSelfUser replaces the instance, rewrites or removes the stored keys, and
 * can notify observers through the content resolver and EventBus. A stored version lets
 * isValidVersion detect profiles saved in another layout.
 */
package com.velvador.photostudio.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.velvador.photostudio.db.DbHelper;
import com.velvador.photostudio.events.ProfileChangedEvent;
import com.velvador.stickers.utils.UtilsCommon;

import org.greenrobot.eventbus.EventBus;

public class Profile {
	public static final int INVALID_USER_ID = -1;
	public static final String PREFS_NAME = "current_profile";
	private static final String KEY_PROFILE_PIC = "profile_picture";
	private static final String KEY_SHARE_URL = "share_url";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_USER_NAME = "user_name";
	private static final String KEY_VERSION = "profile_version";
	private static final int VERSION = 3;
	private static volatile Profile instance;
	private String userName;
	private String shareUrl;
	private String profilePicture;
	private int userId = INVALID_USER_ID;
	private int version;
	private Gender gender;

	public Profile() {
	}

	/**
	 * If reading the prefs throws, fields read before the failure keep their values and the rest
	 * stay at their defaults. version stays 0 when nothing is stored, so isValidVersion then
	 * reports false.
	 */
	private Profile(Context context) {
		try {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			version = prefs.getInt(KEY_VERSION, 0);
			userId = prefs.getInt(KEY_USER_ID, INVALID_USER_ID);
			userName = prefs.getString(KEY_USER_NAME, null);
			shareUrl = prefs.getString(KEY_SHARE_URL, null);
			profilePicture = prefs.getString(KEY_PROFILE_PIC, null);
			gender = Gender.fromInt(prefs.getInt(Gender.EXTRA, Gender.INT_NO_GENDER));
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private Profile(CompositionAPI.User user, Gender gender) {
		super();
		version = VERSION;
		userId = user.uid;
		userName = user.getShortPrintName();
		shareUrl = user.shareUrl;
		this.profilePicture = user.profilePicture;
		this.gender = gender;
	}

	/**
	 * Stores an empty profile and notifies. If the current profile is already empty, setSelfUser
	 * returns before notifying.
	 */
	public static void clear(Context context) {
		setSelfUser(context, null, null, true);
	}

	public static Gender getGender(Context context) {
		return getInstance(context).gender;
	}

	/**
	 * Loaded once and never re-read. Only setSelfUser replaces the instance afterwards.
	 */
	private static Profile getInstance(Context context) {
		if (instance == null) {
			synchronized (Profile.class) {
				if (instance == null) {
					instance = new Profile(context);
				}
			}
		}
		return instance;
	}

	public static String getProfilePicture(Context context) {
		return getInstance(context).profilePicture;
	}

	public static String getShareUrl(Context context) {
		return getInstance(context).shareUrl;
	}

	public static int getUserId(Context context) {
		return getInstance(context).userId;
	}

	public static String getUserName(Context context) {
		return getInstance(context).userName;
	}

	public static boolean isValidVersion(Context context) {
		return getInstance(context).version == VERSION;
	}

	public static void notifyChanged(Context context) {
		context.getContentResolver().notifyChange(DbHelper.tabUri, null);
		EventBus.getDefault().post(new ProfileChangedEvent());
	}

	public static void setSelfUser(Context context, final CompositionAPI.User me, Gender gender, final boolean notify) {
		Profile old = getInstance(context);
		// A null user maps to a blank Profile with userId INVALID_USER_ID. An unchanged profile
		// causes no write and no notification.
		Profile n = (me == null) ? new Profile() : new Profile(me, gender);
		if (n.equals(old)) {
			return;
		}

		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		// The instance is swapped and the edits applied under the class lock. apply updates the
		// prefs in memory at once and writes them to disk in the background.
		synchronized (Profile.class) {
			if (me == null) {
				instance = n;
				editor.remove(KEY_VERSION);
				editor.remove(KEY_USER_ID);
				editor.remove(KEY_USER_NAME);
				editor.remove(KEY_SHARE_URL);
				editor.remove(KEY_PROFILE_PIC);
				editor.remove(Gender.EXTRA);
			} else {
				instance = n;
				editor.putInt(KEY_VERSION, instance.version);
				editor.putInt(KEY_USER_ID, instance.userId);
				editor.putString(KEY_USER_NAME, instance.userName);
				editor.putString(KEY_SHARE_URL, instance.shareUrl);
				editor.putString(KEY_PROFILE_PIC, instance.profilePicture);
				editor.putInt(Gender.EXTRA, Gender.toInt(gender));
			}
			editor.apply();
		}

		if (notify) {
			notifyChanged(context);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Profile)) return false;

		Profile profile = (Profile) o;

		if (userId != profile.userId) return false;
		if (!TextUtils.equals(userName, profile.userName)) return false;
		if (!TextUtils.equals(profilePicture, profile.profilePicture)) return false;
		if (!UtilsCommon.isEqual(gender, profile.gender)) return false;
		return !(shareUrl != null ? !shareUrl.equals(profile.shareUrl) : profile.shareUrl != null);

	}

	public enum Gender {
		Male,
		Female;

		public static final String EXTRA = "gender";
		private static final int INT_FEMALE = 0;
		private static final int INT_MALE = 1;
		public static final int INT_NO_GENDER = -1;

		/**
		 * 0 maps to Female, 1 to Male, and any other value, including INT_NO_GENDER, to null.
		 */
		public static Gender fromInt(int value) {
			switch (value) {
				case INT_FEMALE: return Female;
				case INT_MALE: return Male;
				default: return null;
			}
		}

		public static int toInt(Gender gender) {
			return gender == Male ? INT_MALE : (gender == Female ? INT_FEMALE : INT_NO_GENDER);
		}

		public static String toString(Gender gender) {
			return (gender == null) ? null : gender.toString();
		}

		/**
		 * Returns the stored int as text, so Male.toString() is "1" and not the constant's name.
		 */
		@Override
		public String toString() {
			return Integer.toString(toInt(this));
		}
	}

}
