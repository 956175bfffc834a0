/*
 * Fetches paged follower or following lists for a UserInfo, and when loadMore is set it appends
 * the new page to the earlier ones. The uid of the last loaded user is sent as the page cursor.
 * loadMore is cleared on every fetch, so the next plain load starts again from the first page.
 * Once a page comes back empty, endReached makes later loadMore fetches return the loaded list
 * without a request.
 */
package com.velvador.photostudio.loaders;

import android.content.Context;

import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.exceptions.ErrorServerResponse;
import com.velvador.photostudio.exceptions.IllegalServerAnswer;
import com.velvador.photostudio.exceptions.UnauthorizedResponse;
import com.velvador.photostudio.models.UserInfo;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class ProfileFollowLoader extends RetrofitLoader<List<CompositionAPI.User>, CompositionAPI> {

	public UserInfo user;
	public boolean loadMore;
	public boolean endReached;

	public ProfileFollowLoader(Context context, CompositionAPI compositionAPI, UserInfo user) {
		super(context, compositionAPI, ProfileActivitiesLoader.CONTENT_URI);
		this.user = user;
	}

	@Override
	public List<CompositionAPI.User> fetch(final CompositionAPI api) throws IOException {
		final List<CompositionAPI.User> last = getData();
		long cursor = 0;
		if (loadMore && !UtilsCommon.isEmptyCollection(last)) {
			// For example, a last loaded uid of 42 makes the cursor 42. A last uid of 0 leaves the
			// cursor at 0, which is handled as a fresh first-page load that replaces the list.
			cursor = last.get(last.size() - 1).uid;
		}
		loadMore = false;
		List<CompositionAPI.User> existing = null;
		if (!UtilsCommon.isEmptyCollection(last) && cursor > 0) {
			existing = new ArrayList<>(last);
			if (endReached) {
				return existing;
			}
		}
		endReached = false;
		Call<List<CompositionAPI.User>> call;
		// Ordinal 2 picks the following endpoints and ordinal 1 the followers endpoints, each in a
		// current-user form and a by-id form. Any other ordinal leaves call null and ends in
		// IllegalArgumentException.
		switch (user.kind.ordinal()) {
			case 2:
				if (user.isMe()) {
					call = cursor == 0
							? api.meFollowing()
							: api.meFollowing(cursor);
				} else {
					call = cursor == 0
							? api.following(user.userId)
							: api.following(user.userId, cursor);
				}
				break;
			case 1:
				if (user.isMe()) {
					call = cursor == 0
							? api.meFollowers()
							: api.meFollowers(cursor);
				} else {
					call = cursor == 0
							? api.followers(user.userId)
							: api.followers(user.userId, cursor);
				}
				break;
			default:
				call = null;
		}
		if (call == null) {
			throw new IllegalArgumentException("Bad FeedType");
		}
		retrofit2.Response<List<CompositionAPI.User>> response = call.execute();
		if (response.isSuccessful()) {
			List<CompositionAPI.User> list = response.body();
			if (list == null) {
				throw new IllegalServerAnswer();
			}
			endReached = UtilsCommon.isEmptyCollection(list);
			if (!UtilsCommon.isEmptyCollection(existing)) {
				// Earlier pages are inserted in front of the new page, inside the response body
				// list itself.
				list.addAll(0, existing);
			}
			return list;
		} else {
			// A 401 raises UnauthorizedResponse and any other failure code raises
			// ErrorServerResponse. RetrofitLoader stores either one as the response error.
			if (response.raw().code() == 401)
				throw new UnauthorizedResponse(response);
			else
				throw new ErrorServerResponse(response);
		}
	}
}
