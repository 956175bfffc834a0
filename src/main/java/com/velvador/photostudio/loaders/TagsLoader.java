/*
 * Loads the tag list. When the previous successful list is non-empty it is returned as is, and a
 * request goes out only otherwise. The tag and search urls are read lazily from the tab extras for
 * optionsId. Every fetch sends a tags_requested analytics event, a completed request sends
 * tags_received, and any failure sends tags_received_fail before the exception is rethrown.
 */
package com.velvador.photostudio.loaders;

import android.content.Context;
import android.text.TextUtils;

import com.velvador.photostudio.utils.AppHelpers;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.photostudio.adapters.TagChipAdapter;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.db.DbHelper;
import com.velvador.photostudio.exceptions.ErrorServerResponse;
import com.velvador.photostudio.exceptions.IllegalServerAnswer;
import com.velvador.photostudio.exceptions.UnauthorizedResponse;
import com.velvador.photostudio.models.config.Content;
import com.velvador.photostudio.models.gson.Helper;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import com.google.gson.internal.Primitives;

public class TagsLoader extends RetrofitLoader<List, CompositionAPI> {

	public final Integer optionsId;
	public boolean optionsLoaded;
	public String tagsUrl;
	public String searchUrl;
	/** Where the tags were requested from, as sent under "from" with the tag events. */
	public final String startedFrom = "feed";

	public TagsLoader(Context context, CompositionAPI api, Integer configId) {
		super(context, api, null);
		optionsId = configId;
	}


	@Override
	public List fetch(final CompositionAPI api) throws IOException {
		// With a null optionsId the urls are cleared on every fetch and optionsLoaded stays false.
		// With an id, the extras are read only once, and null extras leave the urls as they were.
		if (!optionsLoaded) {
			if (optionsId == null) {
				tagsUrl = null;
				searchUrl = null;
			} else {
				DbHelper dbHelper = DbHelper.getInstance(context);
				final String extras = dbHelper.getTabExtras(optionsId);
				if (extras != null) {
					Object parsed = Helper.getConfigGson().fromJson(extras, (Type) Content.Screen.Options.class);
					// The Gson result is cast to Options through a class cast before its fields
					// are read.
					Content.Screen.Options options = (Content.Screen.Options) Primitives.wrap(Content.Screen.Options.class).cast(parsed);
					tagsUrl = options != null ? options.tagsUrl : null;
					searchUrl = options != null ? options.searchUrl : null;
				}
				optionsLoaded = true;
			}
		}
		Context ctx = context;

		EventParams.Builder requestedParams = EventParams.builder();
		requestedParams.putString("from", "feed");
		AnalyticsWrapper.getAnalyticManager(ctx)
				.sendEvent("tags_requested", requestedParams.getParams(), false);
		List last = getData();
		retrofit2.Response response = null;
		try {
			// After a failed load getData returns null, so the next fetch sends the request again.
			if (UtilsCommon.isEmptyCollection(last)) {
				// Without a configured tags url the default trending call is used. Only in that
				// case is TagChipAdapter.moreTag appended, and only to a non-empty result.
				response = TextUtils.isEmpty(tagsUrl)
						? api.searchTrending().execute()
						: api.searchTrending(tagsUrl).execute();
				if (response.isSuccessful()) {
					last = (List) response.body();
					if (last == null) {
						throw new IllegalServerAnswer();
					} else if (!UtilsCommon.isEmptyCollection(last) && TextUtils.isEmpty(tagsUrl)) {
						last.add(TagChipAdapter.moreTag);
					}
				} else if (response.raw().code() == 401) {
					throw new UnauthorizedResponse(response);
				} else {
					throw new ErrorServerResponse(response);
				}

				EventParams.Builder receivedParams = EventParams.builder();
				receivedParams.putString("from", "feed");
				AnalyticsWrapper.getAnalyticManager(context)
						.sendEvent("tags_received", receivedParams.getParams(), false);
			}
			return last;
		} catch (Throwable e) {
			EventParams.Builder failParams = EventParams.builder();
			failParams.putString("from", "feed");
			// When no response arrived, statusCode is -1 and desc is the exception text. A
			// successful response rejected for a null body reports its own code and message.
			failParams.putString("statusCode", String.valueOf(response != null
					? response.raw().code()
					: -1));
			failParams.putString("desc", response != null
					? response.raw().message()
					: e.toString());
			AnalyticsWrapper.getAnalyticManager(ctx)
					.sendEvent("tags_received_fail", failParams.getParams(), false);
			throw e;
		}
	}
}
