/*
 * Runs an image search and pages through results, keeping the images from earlier pages in front
 * of new ones. Setting loadMore before a load continues from the previous result's nextOffset;
 * otherwise the search starts again at offset zero. endReached stops further requests and returns
 * the kept images instead.
 */
package com.velvador.photostudio.loaders;

import android.content.Context;
import android.text.TextUtils;

import com.velvador.photostudio.client.ImageSearchAPI;
import com.velvador.photostudio.exceptions.ErrorServerResponse;
import com.velvador.photostudio.exceptions.IllegalServerAnswer;
import com.velvador.photostudio.exceptions.UnauthorizedResponse;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Response;

public class ImageSearchLoader extends RetrofitLoader {

    public static final Long MAX_PAGE_SIZE = 40L;
    public String searchScope;
    public String searchTerm;
    public Long pageSize;

    public boolean loadMore;
    public boolean endReached;

    public ImageSearchLoader(Context context, ImageSearchAPI API,
                             String searchScope, String searchTerm, int columnsCount) {
        super(context, API, null);
        this.searchScope = searchScope;
        this.searchTerm = searchTerm;
        // Rounds the page size down to a whole number of grid rows, e.g. 40 - 40 % 3 = 39 for
        // three columns. It is null when there are no columns.
        this.pageSize = (columnsCount > 0) ? (MAX_PAGE_SIZE -  MAX_PAGE_SIZE % columnsCount) : null;
    }

    @Override
    public Object fetch(Object api) throws IOException {
        ImageSearchAPI API = (ImageSearchAPI) api;

        ImageSearchAPI.SearchResult result;
        // An empty search term gives an empty result without a request.
        if (TextUtils.isEmpty(searchTerm)) result = new ImageSearchAPI.SearchResult();
        else {
            ImageSearchAPI.SearchResult oldResult = (ImageSearchAPI.SearchResult) getData();
            // loadMore is consumed here, so each load-more needs it set again.
            long offset = (loadMore && oldResult != null) ? oldResult.nextOffset : 0;
            loadMore = false;
            ArrayList oldImages = null;
            if (oldResult != null && !UtilsCommon.isEmptyCollection(oldResult.value) && offset > 0) {
                oldImages = new ArrayList<>(oldResult.value);
                // At the end, a copy of the kept images is returned without a request.
                if (endReached) {
                    result = new ImageSearchAPI.SearchResult();
                    result.value = oldImages;
                    return result;
                }
            }
            endReached = false;
            Long skip = offset != 0 ? Long.valueOf(offset) : null;
            retrofit2.Response<ImageSearchAPI.SearchResult> response = API.search(
                    searchScope, searchTerm, pageSize, null, skip).execute();
            if (!response.isSuccessful()) {
                if (response.code() == 401) throw new UnauthorizedResponse(response);
                throw new ErrorServerResponse(response);
            }

            result = response.body();
            if (result == null) throw new IllegalServerAnswer();
            // The end is reached when the page is empty or the server's nextOffset did not move
            // past the offset just requested.
            endReached = UtilsCommon.isEmptyCollection(result.value) || offset >= result.nextOffset;
            if (!UtilsCommon.isEmptyCollection(oldImages)) {
                if (UtilsCommon.isEmptyCollection(result.value)) result.value = oldImages;
                else result.value.addAll(0, oldImages);
            }
        }
        return result;
    }
}
