/*
 * Describes one app tab, read from a database cursor, a parcel or a deeplink URL, and turns it
 * into the fragment that shows it. The tab's type code picks the fragment class and its argument
 * bundle in the static getTabFragment. findTabType derives that code from a list of config content
 * items. writeToParcel and the parcel constructor must handle fields in the same order, including
 * the size-prefixed rules map. matchRules decides visibility by checking the requested place
 * against showAs and then evaluating the rules map.
 */
package com.velvador.photostudio.models;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velvador.photostudio.db.ColumnIndex$Tab;
import com.velvador.photostudio.fragments.CompositionFragment;
import com.velvador.photostudio.fragments.ContentListFragment;
import com.velvador.photostudio.fragments.FeedFragment;
import com.velvador.photostudio.fragments.HackathonTabFragment;
import com.velvador.photostudio.fragments.HistoryFragment;
import com.velvador.photostudio.fragments.ProfileFragment;
import com.velvador.photostudio.fragments.PromoFragment;
import com.velvador.photostudio.fragments.SimilarFragment;
import com.velvador.photostudio.fragments.WebTabFragment;
import com.velvador.photostudio.models.config.Config;
import com.velvador.photostudio.models.config.Content;
import com.velvador.photostudio.models.config.LocalizedString;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.models.gson.Helper;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.wastickers.fragments.SNDStickersTabFragment;
import com.velvador.stickers.utils.UtilsCommon;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tab implements Parcelable {
	
	/**
	 * Type codes are read from the tab table's type column, and findTabType also matches screen
	 * content ids against them, so changing a value breaks both lookups.
	 */
	@IntDef({TabType.WEB, TabType.CATEGORIES_LIST, TabType.COMPOSITION,
			    TabType.PROFILE, TabType.PROMO, TabType.FEED_LINK, TabType.FX_CONTENT_LIST,
			    TabType.MIXED_CONTENT_LIST, TabType.SEND_STICKER, TabType.SEND_AND_WA_STICKER,
			    TabType.HACKATHON, TabType.SIMILAR, TabType.HISTORY})
	@Retention(RetentionPolicy.SOURCE)
	public @interface TabType {
		int WEB = 14;
		int CATEGORIES_LIST = 6;
		int COMPOSITION = 9;
		int PROFILE = 11;
		int PROMO = 10;
		int FEED_LINK = 15;
		int HACKATHON = 16;
		int SIMILAR = 21;
		int HISTORY = 22;
		int SEND_STICKER = 19;
		int SEND_AND_WA_STICKER = 20;
		// Only the content-list branch of findTabType produces FX_CONTENT_LIST and
		// MIXED_CONTENT_LIST; no screen id maps to either.
		int FX_CONTENT_LIST = 10000;
		int MIXED_CONTENT_LIST = 11000;
	}
	public static final int COMPOSITION_TAB_ID = 1000;
	public static final int PROFILE_TAB_ID = 1100;
	public static final int SIMILAR_TAB_ID = 1200;
	public static final int POPULAR_TAB_ID = 2;
	public static final int HACKATHON_TAB_ID = 7000;
	
	public final int id;
	public final int type;
	/**
	 * Holds the type in the bits from 16 upward and the id below them, as computed in the cursor
	 * constructor; the deeplink constructor sets -1.
	 */
	public final long longId;
	public final boolean promoInApp;
	public final ToolbarTheme theme;
	/**
	 * The only non-final field; it is read from the cursor or the parcel and is null for deeplink
	 * tabs.
	 */
	public String uniqueKey;
	
	public final String legacyId;
	/**
	 * Localized JSON text that getTitle resolves for the current locale; it may be null.
	 */
	private final String localizedTitle;
	
	/**
	 * Places where the tab may appear; when null or empty, matchRules accepts only the main tab
	 * place.
	 */
	public final List<String> showAs;
	/**
	 * Maps a rule name to its values and is passed to Rules.match; it is null when the column is
	 * empty or cannot be parsed.
	 */
	private final Map<String, List<String>> rules;
	
	@NonNull
	public static Fragment getTabFragment(Context context, int id, int type, String legacyId) {
		Class<? extends Fragment> fragmentClass;
		Bundle args;
		switch (type) {
			case TabType.COMPOSITION:
				fragmentClass = CompositionFragment.class;
				args = new Bundle();
				args.putInt("content_id", id);
				args.putString("legacy_id", legacyId);
				break;
			case TabType.PROMO:
				fragmentClass = PromoFragment.class;
				args = new Bundle();
				args.putInt("content_id", id);
				break;
			case TabType.PROFILE:
				fragmentClass = ProfileFragment.class;
				args = new Bundle();
				args.putInt("tab_id", id);
				break;
			case TabType.SIMILAR:
				fragmentClass = SimilarFragment.class;
				args = new Bundle();
				break;
			case TabType.FEED_LINK:
				fragmentClass = FeedFragment.class;
				// Feed tabs require an id of at least 1. The id is stored both as the UID extra
				// and, as text, as the hashtag extra; for example, id 42 gives "42".
				if (id < 1) {
					throw new IllegalArgumentException("tabId");
				}
				args = new Bundle();
				// FeedType.TAB writes its own state into args before the tab extras are added.
				FeedFragment.FeedType.TAB.saveState(args);
				args.putInt("android.intent.extra.UID", id);
				args.putString("legacy_id", legacyId);
				args.putString("extra_hashtag", Long.toString(id));
				break;
			case TabType.WEB:
				fragmentClass = WebTabFragment.class;
				args = WebTabFragment.createArguments(id, legacyId);
				break;
			case TabType.HACKATHON:
				fragmentClass = HackathonTabFragment.class;
				// Hackathon tabs reuse the web tab argument layout with a different fragment
				// class.
				args = WebTabFragment.createArguments(id, legacyId);
				break;
			case TabType.SEND_STICKER:
			case TabType.SEND_AND_WA_STICKER:
				fragmentClass = SNDStickersTabFragment.class;
				args = new Bundle();
				break;
			case TabType.HISTORY:
				fragmentClass = HistoryFragment.class;
				args = new Bundle();
				args.putInt("content_type", 2500000);
				args.putInt("content_id", id);
				break;
			default:
				// Only MIXED_CONTENT_LIST sets is_mixed. CATEGORIES_LIST gets content type
				// 2400000, and every other unmatched type gets 2200000.
				boolean allowMixed = type == TabType.MIXED_CONTENT_LIST;
				int listType = type == TabType.CATEGORIES_LIST
				               ? 2400000
				               : 2200000;
				fragmentClass = ContentListFragment.class;
				args = new Bundle();
				args.putBoolean("is_mixed", allowMixed);
				args.putInt("content_type", listType);
				args.putInt("content_id", id);
				args.putString("legacy_id", legacyId);
				break;
		}
		// Fragment.instantiate creates the class by name with its no-argument constructor and
		// attaches args as its arguments.
		return Fragment.instantiate(context, fragmentClass.getName(), args);
	}
	public Fragment getTabFragment(Context context) {
		return getTabFragment(context, id, type, legacyId);
	}
	public String getTitle(Context context) {
		// A null title stays null instead of being passed to the localizer.
		return localizedTitle == null ? null : LocalizedString.getLocalized(context, localizedTitle);
	}
	
	
	// web tab created from a deeplink
	public Tab(String finalUrl, Integer tabColor, Integer backgroundColor, Integer textColor) {
		// Deeplink tabs have no database row, so id and longId are -1. Because showAs and rules
		// are null, matchRules accepts only the main tab place before calling Rules.match.
		id = -1;
		type = TabType.WEB;
		longId = -1;
		// Wraps the URL as an English-only localized title; a null URL gives {"en":"about:blank"}.
		localizedTitle = "{\"en\":\"" + (finalUrl == null?"about:blank":finalUrl) + "\"}";
		promoInApp = false;
		uniqueKey = null;
		showAs = null;
		rules = null;
		
		legacyId = "web_from_deeplink";
		theme = new ToolbarTheme(tabColor, backgroundColor, textColor);
	}
	
	public Tab(Context context, Cursor cursor, ColumnIndex$Tab index) {
		id = cursor.getInt(index.idIndex);
		type = cursor.getInt(index.typeIndex);
		// Shift binds tighter than OR. For example, id 5 with type 6 gives 6<<16 | 5 = 393221,
		// computed as an int and then widened to long.
		longId = id | type << 16;
		localizedTitle = cursor.getString(index.titleIndex);
		legacyId = cursor.getString(index.legacyIdIndex);
		// Stored as an integer; only 1 means true.
		promoInApp = cursor.getInt(index.promoInAppIndex) == 1;
		theme = new ToolbarTheme(context, cursor, index, type);
		uniqueKey = cursor.getString(index.uniqueKeyIndex);
		Gson configGson = Helper.getConfigGson();
		String json = cursor.getString(index.showAsIndex);
		List<String> temp = null;
		// Empty or null JSON leaves showAs null. A parse failure is logged and also leaves it
		// null, so a bad column never stops the tab from being built.
		if (!TextUtils.isEmpty(json)) {
			try {
				// Inside this try block, the local `type` is the Gson type token and shadows the
				// tab type field.
				Type type = new TypeToken<List<String>>(){}.getType();
				temp = configGson.fromJson(json, type);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		showAs = temp;
		
		json = cursor.getString(index.rulesIndex);
		Map<String, List<String>> temp2 = null;
		if (!TextUtils.isEmpty(json)) {
			try {
				Type type = new TypeToken<Map<String, List<String>>>(){}.getType();
				temp2 = configGson.fromJson(json, type);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		rules = temp2;
		
	}
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing the order on one side
	 * corrupts every later field.
	 */
	public Tab(Parcel in, ClassLoader loader) {
		id = in.readInt();
		type = in.readInt();
		longId = in.readLong();
		localizedTitle = in.readString();
		legacyId = in.readString();
		promoInApp = UtilsCommon.readBoolean(in);
		theme = in.readParcelable(ToolbarTheme.class.getClassLoader());
		uniqueKey = in.readString();
		showAs = in.readArrayList(String.class.getClassLoader());
		
		Map<String, List<String>> temp2 = null;
		// A size of -1 is how writeToParcel marks a null rules map, so null is restored; a size of
		// 0 gives an empty map.
		int size = in.readInt();
		if (size >= 0) {
			ClassLoader stringLoader = String.class.getClassLoader();
			temp2 = new HashMap<>(size);
			for (int i = 0; i < size; i++) {
				String key = in.readString();
				
				temp2.put(key, in.readArrayList(stringLoader));
			}
		}
		rules = temp2;
	}
	
	/**
	 * The list must be non-empty, because the first element is read without a check.
	 */
	public static int findTabType(Context context, ArrayList<Content> contentList,
	    int id, @NonNull Config config) throws IllegalArgumentException {
		final int result;
		
		int size = contentList.size();
		Content content = contentList.get(0);
		// A single Screen maps by its id. A Screen inside a longer list is skipped by the loop
		// below.
		if (size == 1 && content instanceof Content.Screen) {
			// screen ids coincide with the tab types they open
			switch (content.id) {
				case TabType.COMPOSITION:
					result = TabType.COMPOSITION;
					break;
				case TabType.HACKATHON:
					result = TabType.HACKATHON;
					break;
				case TabType.CATEGORIES_LIST:
					result = TabType.CATEGORIES_LIST;
					break;
				case TabType.WEB:
					result = TabType.WEB;
					break;
				case TabType.FEED_LINK:
					result = TabType.FEED_LINK;
					break;
				case TabType.PROMO:
					// Promo is allowed only when the device should hold portrait; otherwise this
					// throws.
					if (Utils.shouldHoldPortrait(context)) {
						result = TabType.PROMO;
					} else {
						throw new IllegalArgumentException("No promo on tablet");
					}
					break;
				case TabType.PROFILE:
					result = TabType.PROFILE;
					break;
				case TabType.SIMILAR:
					result = TabType.SIMILAR;
					break;
				case TabType.SEND_STICKER:
				case TabType.SEND_AND_WA_STICKER:
					// Sticker tab types are rejected when they come from a screen id.
					throw new IllegalArgumentException("SendStickersTab NOT Valid");
				case TabType.HISTORY:
					result = TabType.HISTORY;
					break;
				default:
					throw new IllegalArgumentException("Unknown screen type: " + content.id);
			}
		} else {
			Content prev = null;
			@TabType int tabType = TabType.FX_CONTENT_LIST;
			// Only Category, Fx and Combo items count. Each is compared with the last counted
			// item, and a change of class marks the list MIXED, e.g. [Fx, Category]. An item whose
			// class is a subclass of the previous item's class counts as the same kind.
			for (Content current : contentList) {
				if (current instanceof Content.Category || current instanceof Content.Fx
				    || current instanceof Content.Combo) {
					if (prev != null && !prev.getClass().isAssignableFrom(current.getClass())) {
						tabType = TabType.MIXED_CONTENT_LIST;
						break;
					} else {
						prev = current;
					}
				}
			}
			// If the items are all one kind, the last counted item decides: all Category gives
			// CATEGORIES_LIST, all Fx gives FX_CONTENT_LIST, and all Combo or no counted item
			// gives MIXED_CONTENT_LIST.
			if (tabType != TabType.MIXED_CONTENT_LIST) {
				tabType =  prev instanceof Content.Category ? TabType.CATEGORIES_LIST
				                                            : prev instanceof Content.Fx ? TabType.FX_CONTENT_LIST
				                                                                         : TabType.MIXED_CONTENT_LIST;
			}
			result = tabType;
		}
		return result;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeInt(type);
		dest.writeLong(longId);
		dest.writeString(localizedTitle);
		dest.writeString(legacyId);
		// The parcel constructor reads this value back with UtilsCommon.readBoolean at the same
		// position.
		if (UtilsCommon.supportsParcelBoolean()) {
			dest.writeBoolean(promoInApp);
		} else {
			dest.writeInt(promoInApp ? 1 : 0);
		}
		dest.writeParcelable(theme, flags);
		dest.writeString(uniqueKey);
		dest.writeList(showAs);
		
		// Writes -1 for null so the reader can tell null apart from an empty map; each entry is
		// written as its key followed by its list.
		if (rules == null) {
			dest.writeInt(-1);
		} else {
			dest.writeInt(rules.size());
			for (Map.Entry<String, List<String>> entry : rules.entrySet()) {
				dest.writeString(entry.getKey());
				dest.writeList(entry.getValue());
			}
		}
	}
	
	/**
	 * The single-argument form passes a null loader; the Tab parcel constructor reads ToolbarTheme
	 * and the lists with their own class loaders.
	 */
	public static final ClassLoaderCreator<Tab> CREATOR = new ClassLoaderCreator<Tab>() {
		@Override
		public Tab createFromParcel(Parcel source) {
			return createFromParcel(source, null);
		}
		@Override
		public Tab createFromParcel(Parcel source, ClassLoader loader) {
			return new Tab(source, loader);
		}
		@Override
		public Tab[] newArray(int size) {
			return new Tab[size];
		}
	};
	
	/**
	 * A null place skips the placement check and applies only the rules. With a place, an empty or
	 * null showAs accepts only MAIN_TAB, so SIDE_BAR fails; otherwise showAs must list the place.
	 */
	public boolean matchRules(Context context, @Nullable @TabPlace String place) {
		if (TabType.PROFILE == type) {
			Settings.get(context);
		}
		if (place != null) {
			if (UtilsCommon.isEmpty(showAs)) {
				if (!TabPlace.MAIN_TAB.equals(place)) return false;
			} else if (!showAs.contains(place)) {
				return false;
			}
		}
		return Rules.match(context, rules);
	}
	
	/**
	 * String values for places, compared against the entries of showAs.
	 */
	@StringDef({TabPlace.HIDDEN, TabPlace.MAIN_TAB, TabPlace.SIDE_BAR})
	@Retention(RetentionPolicy.SOURCE)
	public @interface TabPlace {
		String HIDDEN = "hidden";
		String MAIN_TAB = "tab";
		String SIDE_BAR = "sidebar";
	}
}
