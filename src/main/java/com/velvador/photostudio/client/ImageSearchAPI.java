/*
 * Retrofit interface and Gson models for image search. search returns a page of SearchItem results
 * with a nextOffset for the next page, and tags lists the tags for a country tab. Celebrity holds
 * the searched subject and is stored as JSON, either as a parsed entity or, through toJson, as a
 * plain text query marked with TYPE_QUERY.
 */
package com.velvador.photostudio.client;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.velvador.photostudio.diffutil.SameItem;
import com.velvador.photostudio.models.gson.Helper;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface ImageSearchAPI {
	String TAG = UtilsCommon.getTag(ImageSearchAPI.class.getSimpleName());

	class SearchItem implements SameItem {
		@SerializedName("accentColor")
		public String accentColor;
		@SerializedName("contentUrl")
		public String contentUrl;
		@SerializedName("thumbnailUrl")
		public String thumbnailUrl;

		@Override
		public boolean areItemTheSame(Object otherItem) {
			return getClass() == otherItem.getClass() && TextUtils.equals(contentUrl, ((SearchItem) otherItem).contentUrl);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (null == o || getClass() != o.getClass()) return false;
			SearchItem that = (SearchItem) o;
			return !(!TextUtils.equals(contentUrl, that.contentUrl) || !TextUtils.equals(thumbnailUrl, that.thumbnailUrl) || !TextUtils.equals(accentColor, that.accentColor));

		}
	}

	class SearchResult {
		@SerializedName("socialAccount")
		public Celebrity socialAccount;
		@SerializedName("nextOffset")
		public int nextOffset;
		/**
		 * This field has no SerializedName, so Gson maps it by its field name, "value".
		 */
		public ArrayList<SearchItem> value;
	}

	class Celebrity {
		public static final String TYPE_QUERY = "text_query";

		@SerializedName("_type")
		public String type;
		@SerializedName("value")
		public String value;

		/**
		 * Returns null for empty input, for JSON that Gson cannot parse, and for a result whose
		 * value is empty.
		 */
		public static Celebrity fromJson(String celebrityInfoJson) {
			if (TextUtils.isEmpty(celebrityInfoJson)) return null;
			try {
				Celebrity value = Helper.getGson().fromJson(celebrityInfoJson, Celebrity.class);
				value = Celebrity.class.cast(value);
				return isValid(value) ? value : null;
			} catch (Throwable t) {
				t.printStackTrace();
				return null;
			}
		}

		public static String getValue(Celebrity celebrity) {
			return isValid(celebrity) ? celebrity.value : null;
		}

		public static boolean isValid(Celebrity celebrity) {
			return celebrity != null && !TextUtils.isEmpty(celebrity.value);
		}

		public boolean isRawQuery() {
			return TYPE_QUERY.equals(type);
		}

		/**
		 * A valid celebrity wins over the query. With none, toJson(null, "cats") stores a
		 * Celebrity with value "cats" and type TYPE_QUERY, and fromJson reads that back with
		 * isRawQuery true.
		 */
		public static String toJson(Celebrity celebrity, String query) {
			if (isValid(celebrity)) {
				return Helper.getGson().toJson(celebrity);
			} else if (!TextUtils.isEmpty(query)) {
				Celebrity info = new Celebrity();
				info.value = query;
				info.type = Celebrity.TYPE_QUERY;
				return Helper.getGson().toJson(info);
			} else {
				return null;
			}
		}
	}

	class Tag {
		@SerializedName("tag")
		public String tag;
	}

	@GET("images/search")
	Call<SearchResult> search(
			@Query("tab") String countryCode,
			@Query("q") String query,
			@Query("count") Long count,
			@Query("imageContent") String imageContent,
			@Query("offset") Long offset
	);

	@GET("tags")
	Call<ArrayList<Tag>> tags(
			@Query("tab") String countryCode
	);

}
