/*
 * Resolves a web banner placement into a page to show, trying several sources in turn. With query
 * parameters, it first requests the banner's head URL over HTTP and returns the body inline; any
 * exception there falls through to the later steps. An active, preloaded banner listed in the
 * preload order is then read from its cache file or bundled assets. Failing that, it runs or waits
 * for the placement preload under a per-placement lock and reads the cache again. If nothing
 * usable is found, it returns an error result.
 */
package com.velvador.photostudio.loaders;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.velvador.photostudio.models.Banner;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.services.WebBannerPreloaderService;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.network.OkHttpUtils;
import com.velvador.stickers.loaders.BasicCoroutineLoader;
import com.velvador.stickers.utils.UtilsCommon;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import unnamed.StringUtils;

public class PlacementLoader extends BasicCoroutineLoader<PlacementLoader.PlacementResult> {

    public static final String logTag = UtilsCommon.getTag(PlacementLoader.class.getSimpleName());

    public final Banner banner;
    public final HashMap<String, String> queryParams;

    public PlacementLoader(Context context, Banner banner){
        super(context);
        this.banner = banner;
        // Without query parameters, the network request is skipped and only cached or bundled
        // pages are used.
        this.queryParams = null;
    }

    public PlacementLoader(Context context, Banner banner, HashMap<String, String> queryParams){
        super(context);
        this.banner = banner;
        this.queryParams = queryParams;
    }

    @Override
    public void onStartLoading() {
        // Always loads again: no earlier result is delivered from memory.
        forceLoad();
    }

    @Override
    public PlacementResult loadInBackground() {
        Context context = this.context;

        if(!UtilsCommon.isEmptyMap(queryParams)){//try load from web
            Response response = null;
            ResponseBody responseBody = null;
            String url = null;
            try {
                // Entries with an empty key or value are left out of the URL.
                Uri.Builder builder = Uri.parse(banner.buildHeadRequestUrl(context)).buildUpon();
                for (Map.Entry<String, String> e : queryParams.entrySet()) {
                    String key = e.getKey();
                    String value = e.getValue();
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value))
                        builder.appendQueryParameter(key, value);
                }
                url = builder.build().toString();
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                Call call = Settings.setWebProBannerRequestTimeout(context, OkHttpUtils.getDispatcherClient(context)).newCall(request);
                response = call.execute();
                int status = response.code();
                // A 204 response means the server has no banner to show, reported as a no-fill
                // error.
                if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                    String error = "Banner (placement=" + banner.getPlacement() + ") no fill";
                    return PlacementResult.ofError(error);
                }
                boolean success = response.isSuccessful();
                if (!success) {
                    String error = "Banner (placement=" + banner.getPlacement() + ") " + response.code() + " " + response.message();
                    Log.e(logTag, error);
                    return PlacementResult.ofError(error);
                }
                responseBody = response.body();
                String body = responseBody == null ? null : responseBody.string();
                // A body for which getTokenMarkerLength returns -1 is rejected as fake.
                if (AnalyticsEvent.getTokenMarkerLength(body) == -1) {
                    String error = "Banner (placement=" + banner.getPlacement() + ") is fake!";
                    return PlacementResult.ofError(error);
                }

                String bannerId = response.header("Banner-Id", null);
                MediaType mediaType = responseBody == null ? null : responseBody.contentType();
                // The charset defaults to UTF-8 when the content type names none, and the encoding
                // is "utf-8" when there is no content type at all.
                Charset requestCharset = mediaType == null ? null : mediaType.charset(StandardCharsets.UTF_8);
                // Builds "type/subtype" from the response, e.g. "text/html", keeping the default
                // when the type is empty.
                String mimeType = "text/html";
                if (mediaType != null) {
                    String type = mediaType.type();
                    if (!TextUtils.isEmpty(type)) {
                        String subtype = mediaType.subtype();
                        if (!TextUtils.isEmpty(subtype)) type += "/" + subtype;
                        mimeType = type;
                    }
                }
                String encoding = requestCharset == null ? "utf-8" : requestCharset.toString();
                return new PlacementResult(url, body, bannerId, mimeType, encoding, null);
            } catch (Throwable t) {
                t.printStackTrace();
                AnalyticsUtils.logMessage("Error placement=" + banner.getPlacement()
                        + ", params=" + queryParams);
                AnalyticsUtils.reportException(t, context);
            } finally {
                UtilsCommon.closeQuietly(responseBody);
                UtilsCommon.closeQuietly(response);
            }
        }

        if(banner.isActiveToShow(context) && banner.isPreloaded() && Utils.containsObject(
                Settings.getPlacementsPreloadOrder(context), banner.getPlacement())) {
            PlacementResult result = loadCachedResult();
            if (result != null && !PlacementResult.isFailed(result)) return result;
        }

        String placement = banner.getPlacement();
        Lock lock = WebBannerPreloaderService.getLock(placement);
        // The first caller for a placement runs the preload itself. Others block until it finishes
        // and then release the lock at once, so the cache is read only after that preload is done.
        if(lock.tryLock()){
            try {
                WebBannerPreloaderService.preloadPlacement(context, placement);
            } finally {
                lock.unlock();
            }
        } else {
            lock.lock();
            lock.unlock();
        }

        String error = null;
        // An inactive banner after the preload is reported as no fill, not as a load failure.
        if (banner.isActiveToShow(context)) {
            PlacementResult result = loadCachedResult();
            if (result != null && !PlacementResult.isFailed(result)) return result;
            error = "Banner not loaded";
            Log.e(logTag, buildLogMessage(error, null));
        } else error = "Banner (placement=" + banner.getPlacement() + ") no fill";
        return PlacementResult.ofError(error);
    }

    /**
     * Ends with "placement=<placement>)", putting "id=<id>, " before it when an id is given.
     */
    public final String buildLogMessage(String message, String bannerId) {
        StringBuilder builder = StringUtils.newBuilder(message, " (");
        if (bannerId != null) builder.append("id=").append(bannerId).append(", ");
        return builder.append("placement=").append(banner.getPlacement())
                .append(")").toString();
    }

    /**
     * Tries the cache file first, then the assets copy matching the stored etag, then the built-in
     * asset page. Returns null when none applies or an error is thrown.
     */
    public final PlacementResult loadCachedResult() {
        try {
            Banner.BannerInfo bannerInfo = null;
            // A failure to read the banner info is reported, and the lookup continues with null
            // info.
            try {
                bannerInfo = banner.getBannerInfo(context);
            } catch (Throwable t) {
                t.printStackTrace();
                AnalyticsUtils.logMessage("Error placement=" + banner.getPlacement());
                AnalyticsUtils.reportException(t, context);
            }
            if (bannerInfo != null && bannerInfo.cacheFile != null) try {
                if (bannerInfo.cacheFile.exists()) {
                    Log.i(logTag, buildLogMessage("Placement loaded from cache", bannerInfo.id));
                    return PlacementResult.ofUrl("file://" + bannerInfo.cacheFile.getAbsolutePath(), bannerInfo.id);
                }
            } catch (Throwable t) {
                t.printStackTrace();
                AnalyticsUtils.logMessage("Error placement=" + banner.getPlacement() + ", cacheFile=" + bannerInfo.cacheFile);
                AnalyticsUtils.reportException(t, context);
            }
            // The else belongs to the inner if, so the built-in page is used only when the banner
            // has an assets file but no matching etag copy.
            if (banner.hasAssetsFile(context))
                if (bannerInfo != null && !TextUtils.isEmpty(bannerInfo.etag) &&
                        Banner.hasAssetsFile(context, banner.getPlacement(), bannerInfo.etag)) {
                    Log.i(logTag, buildLogMessage("Placement loaded from assets", bannerInfo.id));
                    return PlacementResult.ofUrl(Banner.buildAssetsWebLink(bannerInfo.etag), bannerInfo.id);
                } else {
                    Log.i(logTag, buildLogMessage("Built-in banner loaded", null));
                    return PlacementResult.ofUrl(banner.buildAssetsWebLink(context), null);
                }
        } catch (Throwable t) {
            t.printStackTrace();
            AnalyticsUtils.reportException(t, context);
        }
        return null;
    }

    /**
     * Holds either an inline page (html with its URL, mime type and encoding) or a URL to load, or
     * an error.
     */
    public static class PlacementResult {
        public final String url;
        public final String html;
        public final String mimeType;
        public final String encoding;
        public final String bannerId;
        public final String error;
        /**
         * The folder a placement was unpacked into, which the banner fragment deletes when it is
         * destroyed. Null for pages loaded from the network, the cache file or the assets.
         */
        public String folder;

        public PlacementResult(String url, String html, String bannerId, String mimeType, String encoding, String error) {
            this.url = url;
            this.html = html;
            this.mimeType = mimeType;
            this.encoding = encoding;
            this.bannerId = bannerId;
            this.error = error;
        }

        public static PlacementResult ofError(String error) {
            return new PlacementResult(null, null, null, null, null, error);
        }

        public static boolean isFailed(PlacementResult result) {
            // A result counts as failed when it has an error or no URL, so inline network pages
            // pass because they keep their request URL.
            return result.error != null || TextUtils.isEmpty(result.url);
        }

        public static PlacementResult ofUrl(String url, String bannerId){
            return new PlacementResult(url, null, bannerId, null, null, null);
        }
    }
}
