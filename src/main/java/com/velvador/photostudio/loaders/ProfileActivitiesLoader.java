package com.velvador.photostudio.loaders;

import android.content.Context;
import android.net.Uri;

import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.exceptions.ErrorServerResponse;
import com.velvador.photostudio.exceptions.IllegalServerAnswer;
import com.velvador.photostudio.exceptions.UnauthorizedResponse;
import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

/**
 * Paged activity feed. A normal load fetches the first page and replaces the list. With loadMore
 * set, it fetches the page after the last loaded id and appends it to the earlier pages.
 */
public class ProfileActivitiesLoader extends RetrofitLoader<List<CompositionAPI.UserActivity>, CompositionAPI> {

	public static final Uri CONTENT_URI = Utils.buildContentUri("any_user_actions");

	public boolean loadMore;

	public boolean endReached;

	public ProfileActivitiesLoader(Context context, CompositionAPI compositionAPI) {
		super(context, compositionAPI, CONTENT_URI);
	}

	@Override
	public List<CompositionAPI.UserActivity> fetch(final CompositionAPI api) throws IOException {
		final List<CompositionAPI.UserActivity> last = getData();
		long cursor = 0;
		// loadMore is a one-shot request and is cleared below, so the next load without it starts
		// over from the first page.
		if (loadMore && !UtilsCommon.isEmptyCollection(last)) {
			cursor = last.get(last.size() - 1).id;
		}
		loadMore = false;
		List<CompositionAPI.UserActivity> existing = null;
		// A last id of 0 cannot be told apart from "no cursor", so that case reloads the first
		// page.
		if (!UtilsCommon.isEmptyCollection(last) && cursor > 0) {
			existing = new ArrayList<>(last);
			// Once an empty page has come back, further pagination returns a copy of the current
			// list without a request.
			if (endReached) {
				return existing;
			}
		}
		endReached = false;
		Call<List<CompositionAPI.UserActivity>> call = cursor == 0
				? api.meActivities()
				: api.meActivities(cursor);
		retrofit2.Response<List<CompositionAPI.UserActivity>> response = call.execute();
		if (response.isSuccessful()) {
			List<CompositionAPI.UserActivity> list = response.body();
			if (list == null) {
				throw new IllegalServerAnswer();
			}
			// Decided from the raw page, before invalid types are dropped, so a page made only of
			// invalid types does not end paging.
			endReached = UtilsCommon.isEmptyCollection(list);
			List<CompositionAPI.UserActivity> newAnswer = new ArrayList<>(list.size());
			for (CompositionAPI.UserActivity activity : list) {
				if (activity.isValidType()) {
					newAnswer.add(activity);
				}
			}
			// previously loaded pages go first
			if (!UtilsCommon.isEmptyCollection(existing)) {
				newAnswer.addAll(0, existing);
			}
			return newAnswer;
		} else {
			// Both exceptions end up in Response.error through RetrofitLoader.loadInBackground.
			if (response.raw().code() == 401)
				throw new UnauthorizedResponse(response);
			else
				throw new ErrorServerResponse(response);
		}
	}
}
