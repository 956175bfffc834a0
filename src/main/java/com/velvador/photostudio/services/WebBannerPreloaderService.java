/*
 * Downloads web banner content for each placement into a local cache as WorkManager background
 * work. The static enqueue methods build a one-time request that needs a network connection and
 * append it to one unique work chain named TAG, so queued runs execute one after another. doWork
 * picks either the single placement passed in the input data or the configured preload order, then
 * calls preloadPlacement under a per-placement lock. preloadPlacement sends a HEAD request to
 * learn the banner id and etag and reuses a cached or bundled file when one matches. Otherwise it
 * GETs the body, writes it to a temporary file and hands that file to Banner before marking the
 * banner showable.
 */
package com.velvador.photostudio.services;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.WorkManager;

import com.velvador.photostudio.exceptions.HttpException;
import com.velvador.photostudio.models.Banner;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.photostudio.utils.network.OkHttpUtils;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class WebBannerPreloaderService extends Worker {

    public static final String TAG = UtilsCommon.getTag(WebBannerPreloaderService.class.getSimpleName());
    /**
     * Set only by enqueueOnce and never reset here, so it limits enqueueOnce to one schedule per
     * process; enqueueAll and enqueue ignore it.
     */
    public static final AtomicBoolean scheduled = new AtomicBoolean(false);
    /**
     * Holds one lock per placement name, created lazily by getLock; entries are never removed.
     */
    public static final HashMap<String, Lock> placementLocks = new HashMap<>();

    /**
     * Schedule preloading all placements if not scheduled yet.
     */
    public static void enqueueOnce(final Context context) {
        // getAndSet returns the previous value, so only the first caller sees false and goes on to
        // enqueue.
        if (scheduled.getAndSet(true))
            return;

        enqueueAll(context);
    }

    /**
     * Schedule preloading all placements
     */
    public static boolean enqueueAll(final Context context) {
        return enqueue(context, null);
    }

    /**
     * Schedule preloading specified placement
     */
    public static boolean enqueue(final Context context, final String placement) {
        // A null placement sends empty input, which makes doWork fall back to the full preload
        // order; otherwise the name travels as one string under "placements".
        final Data inputData = placement == null ? Data.EMPTY
                : new Data.Builder().putString("placements", placement).build();

        final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(WebBannerPreloaderService.class)
                .setInputData(inputData)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .addTag(TAG)
                .build();

        // APPEND places this request behind any pending work of the same unique name instead of
        // replacing it; the method then returns true unconditionally.
        WorkManager.getInstance(context)
                .enqueueUniqueWork(TAG,
                        ExistingWorkPolicy.APPEND,
                        request);

        return true;
    }

    public WebBannerPreloaderService(final Context context, final WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        final Context context = getApplicationContext();
        String placements = getInputData().getString("placements");

        String[] targetPlacements;
        // A missing or empty value selects the settings order. For example, enqueue(context, "x")
        // yields ["x"], while enqueueAll yields Settings.getPlacementsPreloadOrder.
        if (!TextUtils.isEmpty(placements))
            targetPlacements = new String[]{ placements };
        else
            targetPlacements = Settings.getPlacementsPreloadOrder(context);

        // An empty target list is still reported as success.
        if (UtilsCommon.isEmpty(targetPlacements))
            return new Result.Success();

        for (String placement : targetPlacements) {
            if (!Banner.checkAllowShowInProApp(placement))
                continue;

            // The lock serializes preloads of the same placement across any code that obtains it
            // through getLock; finally guarantees release even if preloadPlacement throws.
            final Lock lock = getLock(placement);
            lock.lock();
            try {
                preloadPlacement(context, placement);
            }
            finally {
                lock.unlock();
            }
        }

        // Success is returned even when placements failed, because preloadPlacement logs and
        // reports its own errors.
        return new Result.Success();
    }

    /**
     * Double-checked creation under the map's monitor, so two threads asking for a new placement
     * at once end up sharing the same lock.
     */
    public static Lock getLock(final String placement) {
        Lock result = placementLocks.get(placement);
        if (result == null)
            synchronized (placementLocks) {
                result = placementLocks.get(placement);
                if (result == null) {
                    result = new ReentrantLock();
                    placementLocks.put(placement, result);
                }
            }
        return result;
    }

    /**
     * Each failure is logged and reported rather than thrown, except for anything raised by the
     * Banner constructor or isActiveToPreload. No-content responses and empty bodies deactivate
     * the banner or simply stop.
     */
    public static void preloadPlacement(final Context context, final String placement) {
        if (TextUtils.isEmpty(placement))
            return;

        final Banner banner = new Banner(placement, context);
        if (!banner.isActiveToPreload(context)) {
            return;
        }

        Response headResponse = null;
        try {
            // 1. Request a banner HEAD
            final String headUrl = banner.buildHeadRequestUrl(context);
            if (TextUtils.isEmpty(headUrl)) {
                final Exception ex = new IOException("Empty " + placement + " url!");
                Log.e(TAG, "", ex);
                AnalyticsUtils.reportException(ex, context);
                return;
            }

            final Request headRequest = new Request.Builder()
                    .url(headUrl)
                    .head()
                    .build();

            // The same client, with the web banner timeout applied, is reused for the GET below.
            OkHttpClient client = Settings.setWebProBannerRequestTimeout(context, OkHttpUtils.getDispatcherClient(context));
            headResponse = client.newCall(headRequest).execute();
            final int headHttpCode = headResponse.code();

            String id = null;
            String headBodyPreview = null;
            Boolean fileExists = null;
            String etag;
            File bannerCacheFile;
            try {
                // For a non-2xx HEAD, a short body preview is captured for analytics, then
                // HttpException goes to the outer Throwable handler after the inner finally logs
                // the header event.
                if (!headResponse.isSuccessful()) {
                    headBodyPreview = readBodyPreview(context, headResponse);
                    throw new HttpException(headHttpCode, headResponse.message());
                }

                // 204 No Content means no banner is served, so showing is switched off.
                if (headHttpCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    banner.setActiveToShow(context, false);
                    return;
                }

                id = headResponse.header("Banner-Id", null);
                etag = Utils.stripWeakEtag(headResponse.header("Etag", null));
                // The HEAD response is closed as soon as its headers are read; the outer finally
                // closes it again, harmlessly.
                UtilsCommon.closeSilently(headResponse);
                if (TextUtils.isEmpty(etag)) {
                    IOException ex = new IOException("Banner (placement=" + placement + ") head request returned empty etag! " + headUrl);
                    Log.e(TAG, "", ex);
                    AnalyticsUtils.reportException(ex, context);
                    return;
                }

                // 2. Check a banner etag cache
                bannerCacheFile = Banner.getCacheFile(context, etag, true);
                // The cache file path is derived from the etag; without it there is nowhere to
                // store the download.
                if (bannerCacheFile == null) {
                    final Exception ex = new IOException("Nullable cache file! etag: " + etag + ", url: " + headUrl);
                    Log.e(TAG, "", ex);
                    AnalyticsUtils.reportException(ex, context);
                    return;
                }

                try {
                    // A hit is either the etag cache file on disk or a bundled asset for this
                    // placement and etag; the GET is then skipped.
                    fileExists = bannerCacheFile.exists() ||
                            Banner.hasAssetsFile(context, placement, etag);
                    if (fileExists) {
                        // Record new id & etag value in case the banner is already downloaded
                        if (!TextUtils.isEmpty(id))
                            banner.setIdAndEtag(context, id, etag);

                        // Mark for showing downloaded banner
                        banner.setActiveToShow(context, true);
                        return;
                    }
                } catch (Throwable e) {
                    // A failing existence check is reported and treated as a miss, so the download
                    // still proceeds.
                    e.printStackTrace();
                    AnalyticsUtils.reportException(e, context);
                    fileExists = Boolean.FALSE;
                }
            }
            finally {
                // The header event is logged when the check never ran (null, e.g. after a 204, an
                // empty etag or an HTTP error) or missed (false); cache hits are not logged.
                if (fileExists == null || !fileExists)
                    AnalyticsEvent.logWvBannerHeaderReceived(context, headHttpCode, headBodyPreview, "head", id, placement, fileExists);
            }

            // 3. If no cache file then make a banner GET request
            if (TextUtils.isEmpty(id)) {
                IOException ex = new IOException("Empty banner id! " + headUrl);
                Log.e(TAG, "", ex);
                AnalyticsUtils.reportException(ex, context);
                return;
            }

            // Add id and build banner final url
            final String bannerUrl = "-1".equals(id) ? headUrl
                    : banner.buildGetRequestUrl(context, headUrl, id);

            // Make a banner GET request
            final Request getRequest = new Request.Builder()
                    .url(bannerUrl)
                    .build();

            // An id of "-1" reuses the HEAD URL as-is; any other id is added by
            // banner.buildGetRequestUrl.
            final Response getResponse = client.newCall(getRequest).execute();
            // Logged only after execute returns, so a GET that throws is not counted as requested.
            AnalyticsEvent.logWvBannerRequested(context, "get", placement);

            int getHttpCode = getResponse.code();
            String getBodyPreview = null;
            int getResponseSize = 0;
            ResponseBody getResponseBody = null;
            try {
                if (!getResponse.isSuccessful()) {
                    getBodyPreview = readBodyPreview(context, getResponse);
                    throw new HttpException(getHttpCode, getResponse.message());
                }

                if (getHttpCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    banner.setActiveToShow(context, false);
                    return;
                }

                // A differing etag is logged, but the banner is still cached
                String getEtag = Utils.stripWeakEtag(getResponse.header("Etag", null));
                // An empty GET etag aborts without caching. A different non-empty one is reported,
                // and that GET etag is what setIdEtagCache receives, while the file path still
                // comes from the HEAD etag.
                if (!etag.equals(getEtag)) {
                    if (TextUtils.isEmpty(getEtag)) {
                        final IOException ex = new IOException("Banner (placement=" + placement + ") head request returned empty etag! " + bannerUrl);
                        Log.e(TAG, "", ex);
                        return;
                    }

                    IOException ex = new IOException("Different placement(" + placement + ") etag(head/get): " + etag + "/" + getEtag + ", head: " + headUrl);
                    Log.e(TAG, "", ex);
                    AnalyticsUtils.reportException(ex, context);
                }

                // Write banner body to a temporary cache file
                getResponseBody = getResponse.body();

                final String bannerText = getResponseBody == null ? null : getResponseBody.string();
                // A result of -1 turns the banner off; any other value is also reported as the
                // response size in the received event.
                getResponseSize = AnalyticsEvent.getTokenMarkerLength(bannerText);
                if (getResponseSize == -1) {
                    banner.setActiveToShow(context, false);
                    return;
                }
                if (TextUtils.isEmpty(bannerText)) {
                    final IOException ex = new IOException("Banner (placement=" + placement + ") has empty body! " + bannerUrl);
                    Log.e(TAG, "", ex);
                    return;
                }

                // Example: a cache file /cache/abc is written as /cache/abc.tmp, and
                // Banner.setIdEtagCache takes it from there; the banner is shown only if that call
                // returns true.
                bannerCacheFile = new File(bannerCacheFile.getAbsolutePath() + ".tmp");
                // OutputStreamWriter without an explicit charset encodes with the platform
                // default.
                final FileOutputStream fos = new FileOutputStream(bannerCacheFile);
                final OutputStreamWriter writer = new OutputStreamWriter(fos);
                try {
                    writer.write(bannerText);
                    writer.flush();
                }
                finally {
                    UtilsCommon.closeSilently(writer);
                    UtilsCommon.closeSilently(fos);
                }

                if (banner.setIdEtagCache(context, id, getEtag, bannerCacheFile))
                    banner.setActiveToShow(context, true);
            }
            finally {
                // Runs on every GET exit. It closes the body and response, then logs the code, the
                // preview (set only on HTTP error) and the size (0 unless the body was read).
                UtilsCommon.closeSilently(getResponseBody);
                UtilsCommon.closeSilently(getResponse);

                AnalyticsEvent.logWvBannerReceived(context, getHttpCode, getBodyPreview, "get", placement, id, getResponseSize);
            }
        }
        catch (final SocketTimeoutException ignore) {
            // Timeouts are only logged as warnings and not reported to analytics, unlike other
            // failures below.
            Log.w(TAG, "Web banner(Placement=" + placement + ") preload skipped - SocketTimeoutException");
        }
        catch (final Throwable e) {
            Log.e(TAG, "Web banner(Placement=" + placement + ") preload ", e);
            AnalyticsUtils.logMessage("preload placement=" + placement);
            AnalyticsUtils.reportException(e, context);
        }
        finally {
            // Ensures the HEAD response is closed on every path, including early returns and
            // exceptions before line-level processing completes.
            UtilsCommon.closeSilently(headResponse);
        }
    }

    /**
     * Returns at most the first 40 characters of one read of up to 80. Example: a 100-char body
     * usually reads 80, which is trimmed to 40; an empty body gives null. Errors yield null, and
     * the body is closed afterwards, so the caller cannot read it again.
     */
    public static String readBodyPreview(final Context context, final Response response) {
        String result = null;

        InputStream is = null;
        InputStreamReader reader = null;
        try {
            final ResponseBody body = response.body();
            is = body.byteStream();
            reader = new InputStreamReader(is);
            final int MAX_CHARS = 80;
            final char[] buffer = new char[MAX_CHARS];
            // A single read may return fewer than 80 characters even when the body is longer; no
            // loop fills the buffer.
            final int readed = reader.read(buffer, 0, MAX_CHARS);
            if (readed > 0) {
                String temp = new String(buffer, 0, readed);

                final int MAX_PREVIEW_CHARS = MAX_CHARS / 2;
                if (temp.length() > MAX_PREVIEW_CHARS)
                    temp = temp.substring(0, MAX_PREVIEW_CHARS);

                result = temp;
            }
        }
        catch (final SocketTimeoutException ignored) {
        }
        catch (final Throwable ignored) {
            ignored.printStackTrace();
            AnalyticsUtils.reportException(ignored, context);
        }
        finally {
            UtilsCommon.closeSilently(reader);
            UtilsCommon.closeSilently(is);
            UtilsCommon.closeSilently(response.body());
        }
        return result;
    }
}
