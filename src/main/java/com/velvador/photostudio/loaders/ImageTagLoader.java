/*
 * Fetches image tag suggestions for a query, keeping at most the first 20, and caches them per
 * query for all loader instances. A cached non-empty list is returned without a request. Each
 * network attempt sends an analytics event for success or failure, and failures are rethrown after
 * that.
 */
package com.velvador.photostudio.loaders;

import android.content.Context;

import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.photostudio.client.ImageSearchAPI;
import com.velvador.photostudio.exceptions.ErrorServerResponse;
import com.velvador.photostudio.exceptions.IllegalServerAnswer;
import com.velvador.photostudio.exceptions.UnauthorizedResponse;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import retrofit2.Response;

public class ImageTagLoader extends RetrofitLoader {

    /**
     * Shared by all instances and keyed by query. An entry is written only after a successful
     * fetch.
     */
    public static final HashMap<String, ArrayList<ImageSearchAPI.Tag>> TAG_CACHE = new HashMap<>();

    public String tagQuery;

    public ImageTagLoader(Context context, ImageSearchAPI API, String tagQuery) {
        super(context, API, null);
        this.tagQuery = tagQuery;
    }

    @Override
    public Object fetch(Object api) throws IOException {
        ImageSearchAPI API = (ImageSearchAPI) api;

        String query = tagQuery;
        ArrayList<ImageSearchAPI.Tag> result = TAG_CACHE.get(query);
        // A missing entry and an empty cached list both trigger a request.
        if (UtilsCommon.isEmptyCollection(result)) {
            retrofit2.Response<ArrayList<ImageSearchAPI.Tag>> response = null;
            try {
                response = API.tags(query).execute();
                if (!response.isSuccessful()) {
                    if (response.code() == 401) throw new UnauthorizedResponse(response);
                    throw new ErrorServerResponse(response);
                }
                result = response.body();
                if (result == null) throw new IllegalServerAnswer();
                int tagsAmount = result.size();
                // Trims in place, so a 35-tag response keeps tags 0 to 19.
                if(tagsAmount > 20){
                    result.subList(20, tagsAmount).clear();
                }
                VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
                EventParams.Builder builder = EventParams.builder();
                builder.add("iws", query);
                manager.sendEvent("photo_chooser_tags_received", builder.getParams(), false);
                TAG_CACHE.put(query, result);
            } catch (Throwable t) {
                // A null response means the call failed before any answer, so the error is sent as
                // code -1 with the exception text. Otherwise the HTTP code and message are sent.
                int errorCode = response == null ? -1 : response.code();
                String errorMessage = response == null ? t.toString() : response.message();
                VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
                EventParams.Builder builder = EventParams.builder();
                builder.putObject("error_code", Integer.toString(errorCode));
                builder.add("error_message", errorMessage);
                builder.add("iws", tagQuery);
                manager.sendEvent("photo_chooser_tags_received_fail", builder.getParams(), false);
                // The error is rethrown after being reported, and nothing is cached for the query.
                throw t;
            }
        }
        return result;
    }
}
