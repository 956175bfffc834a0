/*
 * Fetches pages of effects from the server with Retrofit for one of three feeds: own effects, a
 * given user's effects or community effects. Before a reload, a caller sets offset to the last id
 * seen. fetch reads and clears that value, treats the current getData() list as the earlier pages
 * and returns them with the new page appended. reachedEnd records a short page, and later paging
 * then returns the cached list without a request.
 */
package com.velvador.photostudio.loaders;

import android.content.Context;
import android.net.Uri;

import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.exceptions.ErrorServerResponse;
import com.velvador.photostudio.exceptions.IllegalServerAnswer;
import com.velvador.photostudio.exceptions.UnauthorizedResponse;
import com.velvador.photostudio.fragments.UserEffectsFragment;
import com.velvador.photostudio.models.config.Effect;
import com.velvador.photostudio.utils.Utils;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class UserEffectsLoader extends RetrofitLoader {
    public static final Uri ME_EFFECTS_URI = Utils.buildContentUri("me/effects");
    public static final Uri COMMUNITY_EFFECTS_URI = Utils.buildContentUri("community-effects");

    public UserEffectsFragment.Type feedType;
    public final int userId;
    public boolean reachedEnd;
    /**
     * Last id used as the paging point; 0 means the first page.
     */
    public int offset = 0;

    public UserEffectsLoader(Context context, CompositionAPI api, UserEffectsFragment.Type feedType, int userId) {
        // resolveUri is static because it runs before the fields are assigned; an unknown type
        // throws here, during construction.
        super(context, api, resolveUri(feedType, userId));
        this.feedType = feedType;
        this.userId = userId;
    }

    // Type ordinals: 0 - own effects, 1 - a user's effects, 2 - community effects
    private static Uri resolveUri(UserEffectsFragment.Type type, int userId) {
        Uri result;
        switch (type.ordinal()) {
            case 0:
                result = ME_EFFECTS_URI;
                break;
            case 1:
                // For example, userId 42 gives the path effects/user/42.
                result = Utils.buildContentUri("effects/user/" + userId);
                break;
            case 2:
                result = COMMUNITY_EFFECTS_URI;
                break;
            default:
                throw new IllegalArgumentException("type");
        }
        return result;
    }

    @Override
    public Object fetch(Object client) throws IOException {
        CompositionAPI compositionAPI = (CompositionAPI) client;
        Call<List<Effect>> call = null;
        // offset is consumed once. The next fetch without a new offset loads the first page again.
        int lastId = offset;
        offset = 0;
        List<Effect> curListData = (List<Effect>) getData();
        List<Effect> previous;
        // Earlier data is kept only when paging (lastId > 0) and something is already loaded; a
        // first-page load drops it and replaces it.
        if (!UtilsCommon.isEmpty(curListData) && lastId > 0) {
            previous = new ArrayList<>(curListData);
            // A set reachedEnd (last page came back short) stops paging. The cached copy is returned
            // with no request.
            if (reachedEnd) return previous;
        } else previous = null;
        // Cleared before the request, so a request that throws leaves reachedEnd false and a later
        // fetch tries again.
        reachedEnd = false;
        switch (feedType.ordinal()) {
            case 0:
                call = lastId == 0 ? compositionAPI.meEffects() : compositionAPI.meEffects(lastId);
                break;
            case 1:
                // A userId of 0 or less leaves call null, which throws below.
                if (userId > 0)
                    call = lastId == 0 ? compositionAPI.userEffects(userId) : compositionAPI.userEffects(userId, lastId);
                break;
            case 2:
                call = lastId == 0 ? compositionAPI.communityEffects() : compositionAPI.communityEffects(lastId);
                break;
        }
        if (call == null) throw new IllegalArgumentException("Bad FeedType");
        retrofit2.Response<List<Effect>> response = call.execute();
        // A 401 throws UnauthorizedResponse; any other unsuccessful code throws
        // ErrorServerResponse.
        if (!response.isSuccessful()) {
            if (response.code() == 401) {
                throw new UnauthorizedResponse(response);
            }
            throw new ErrorServerResponse(response);
        }
        List<Effect> result = response.body();
        // A successful response with no body throws IllegalServerAnswer rather than returning an
        // empty list.
        if (result == null) throw new IllegalServerAnswer();
        // true once a page shorter than 100 items came back
        reachedEnd = !(!UtilsCommon.isEmpty(result) && result.size() >= 100);
        // Earlier pages go first, so the result is cumulative. For example, 100 cached items plus
        // a 40-item page give 140, with reachedEnd set.
        if (!UtilsCommon.isEmpty(previous)) result.addAll(0, previous);
        return result;
    }
}
