/*
 * Models one ad banner placement and the per-placement state behind it, which is kept in
 * SharedPreferences and cache files. The head request URL carries the list of already shown banner
 * ids and flags for installed packages. Once a download arrives, setIdEtagCache moves the file
 * into the cache, named after its etag, and records the id and etag. getBannerInfo later turns
 * those back into a file to show. preloadNext and unreserveDownload record what was shown and
 * queue the next preload. A separate, lazily loaded map from assets/goprobanner/list.json lists
 * the built-in HTML banners per placement. Pro and non-pro instances use separate preference files
 * and cache folders.
 */
package com.velvador.photostudio.models;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.velvador.photostudio.fragments.EasterEggDialogFragment;
import com.velvador.photostudio.models.config.LocalizedString;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.services.WebBannerPreloaderService;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.stickers.utils.UtilsCommon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Map;

import unnamed.StringUtils;

public class Banner implements Parcelable {

    /**
     * Also used as the name of the non-pro banner preferences file; the pro file appends "_pro".
     */
    public static final String TAG = UtilsCommon.getTag(Banner.class.getSimpleName());

    public static final String EXTRA = Banner.class.getName();

    public static final String BUILT_IN_BANNER_ID = "built_in";
    private static final String HTML_FILE_EXTENSION = ".html";

    public static final String NO_BANNER_ID = "-1";

    private static final String PREFS_ID_PREFIX = "id_";
    private static final String PREFS_ETAG_PREFIX = "etag_";
    private static final String PREFS_ACTIVE_PREFIX = "active_";

    private static final String SHOWN_PLACEMENTS_PREFS_FILE = "shown_placements";

    /**
     * Upper bound on ids kept per placement in the shown history; preloadNext drops the oldest
     * entry before adding once this is reached.
     */
    private static final int SHOWN_PLACEMENTS_COUNT_MAX = 20;

    /**
     * Shared by every instance, so two banners of the same placement cannot interleave a
     * read-modify-write of the shown history in preloadNext and buildHeadRequestUrl.
     */
    private static final Object sWriteShownPlacementLock = new Object();

    private static final String CACHE_DIR = "placements";
    private static final String CACHE_PRO_DIR = "placements_pro";
    private static final String ASSETS_DIR = "goprobanner";
    private static final String ASSETS_LIST_FILE_NAME = "list.json";

    private static final String PLACEMENT_QUERY_PARAMETER_NAME = "placement";

    /**
     * Cached asset list, read through double-checked locking in getAssetsFileMap; volatile makes a
     * map published by one thread fully visible to others.
     */
    private static volatile Map<String/*placement*/, LocalizedString/*etag*/> sAssetsMapPlacementEtag;
    private static final Object sAssetsMapPlacementEtagLock = new Object();

    private final String mPlacement;
    private final boolean mIsPro;

    /**
     * The context is not read; a banner built this way is always a pro banner.
     */
    public Banner(String placement, Context context) {
        this(placement, true);
    }

    public Banner(String placement, boolean isPro) {
        mPlacement = placement;
        mIsPro = isPro;
    }

    /**
     * Reads the placement, then the flag, the same order writeToParcel writes them; the loader is
     * not needed because only a string and a boolean are stored.
     */
    private Banner(Parcel parcel, ClassLoader classLoader) {
        this(parcel.readString(), UtilsCommon.readBoolean(parcel));
    }

    /**
     * Every placement counts as preloaded except the five processing, post-processing and tutorial
     * ones; preloadNext queues a new preload only for preloaded placements.
     */
    public static boolean isPreloaded(String placement) {
        return !"processing".equals(placement) &&
                !"postprocessing".equals(placement) &&
                !"processing_pro".equals(placement) &&
                !"postprocessing_pro".equals(placement) &&
                !"pro_tutorial".equals(placement);
    }

    public static boolean isOnLaunchBanner(String placement) {
        return "on_launch".equalsIgnoreCase(placement);
    }

    public static boolean isNonProPlacement(String placement) {
        return "highload".equals(placement) ||
                "keyboard".equals(placement) ||
                "ai-drawing__try-another".equals(placement) ||
                "ai-drawing__guide".equals(placement);
    }

    /**
     * A null banner is never allowed.
     */
    public static boolean checkAllowShowInProApp(Banner b) {
        return b != null && checkAllowShowInProApp(b.getPlacement());
    }

    public static boolean checkAllowShowInProApp(String placement) {
        return isNonProPlacement(placement);
    }

    /**
     * Non-pro placements are always active. "on_launch", matched ignoring case, follows the
     * on-launch setting, and every other placement follows the web pro banner setting. For
     * example, "keyboard" returns true whatever the settings say.
     */
    public static boolean isActiveToPreload(Context context, String placement) {
        return isNonProPlacement(placement)
                || (isOnLaunchBanner(placement) ?
                        Settings.isOnLaunchActive(context) : Settings.isWebProBanner(context));
    }

    /**
     * Returns null when no base URL is configured, so callers must handle a missing request.
     */
    public String buildHeadRequestUrl(Context context) {
        String baseUrl = Settings.getWebProBannerBaseUrl(context);
        if (TextUtils.isEmpty(baseUrl)) {
            return null;
        }
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter(PLACEMENT_QUERY_PARAMETER_NAME, mPlacement);
        // When the debug checkbox is set, the shown history is left out and the server sees no
        // already-shown ids.
        if (!EasterEggDialogFragment.alreadyShownCheckBox.getValue(context)) {
            try {
                synchronized (sWriteShownPlacementLock) {
                    String currentArray = getShownPlacementsPrefs(context, mIsPro)
                            .getString(mPlacement, null);
                    if (!TextUtils.isEmpty(currentArray)) {
                        // The history is stored as a JSON array string. For example, ["a","b"]
                        // becomes already_shown[0]=a&already_shown[1]=b, with the index taken from
                        // the array position.
                        JsonArray array = JsonParser.parseString(currentArray).getAsJsonArray();
                        final int size = array.size();
                        for (int i = 0; i < size; i++) {
                            String shown = array.get(i).getAsString();
                            builder.appendQueryParameter(
                                    StringUtils.newBuilder("already_shown[").append(i).append(']').toString(),
                                    shown);
                        }
                    }
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                AnalyticsUtils.reportException(ex, context);
            }
        }

        // Maps package name to query parameter name. Entries with an empty key or value are
        // skipped, and each kept one adds param=1 if the package is enabled, else param=0.
        Map<String, String> installedParams = Settings.getPlacementsInstalledParams(context, mPlacement);
        if (!UtilsCommon.isEmpty(installedParams)) {
            for (String packageName : installedParams.keySet()) {
                if (TextUtils.isEmpty(packageName)) {
                    continue;
                }
                String param = installedParams.get(packageName);
                if (TextUtils.isEmpty(param)) {
                    continue;
                }
                builder.appendQueryParameter(param,
                        Utils.isPackageEnabled(packageName, context) ? "1" : "0");
            }
        }

        // Device and analytics parameters are appended last, after the placement-specific ones.
        AnalyticsDeviceInfo.getInstanceWithCallback(context, null)
                .appendParams(context, builder);
        return builder.build().toString();
    }

    /**
     * Unlike the head request, this URL has no shown history or device info. The id goes in as a
     * path segment, for example base/id/42, followed by the installed-package flags.
     */
    public String buildGetRequestUrl(Context context, String baseUrl, String id) {
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon()
                .appendPath("id").appendPath(id);
        Map<String, String> installedParams = Settings.getPlacementsInstalledParams(context, mPlacement);
        if (!UtilsCommon.isEmpty(installedParams)) {
            for (String packageName : installedParams.keySet()) {
                if (TextUtils.isEmpty(packageName)) {
                    continue;
                }
                String param = installedParams.get(packageName);
                if (TextUtils.isEmpty(param)) {
                    continue;
                }
                builder.appendQueryParameter(param,
                        Utils.isPackageEnabled(packageName, context) ? "1" : "0");
            }
        }
        return builder.build().toString();
    }

    public boolean isPreloaded() {
        return isPreloaded(mPlacement);
    }

    public boolean isActiveToPreload(Context context) {
        return isActiveToPreload(context, mPlacement);
    }

    /**
     * Also reads the stored active flag; the annotation has no effect on this read-only method.
     */
    @SuppressLint("ApplySharedPref")
    public boolean isActiveToShow(Context context) {
        return isActiveToShow(context, mPlacement, mIsPro);
    }

    public static boolean isActiveToShow(Context context, String placement) {
        return isActiveToShow(context, placement, true);
    }

    /**
     * The debug "always show on launch" checkbox wins over everything. Otherwise the placement
     * must pass the preload check, and then the stored active flag decides; it defaults to true
     * when never written.
     */
    private static boolean isActiveToShow(Context context, String placement, boolean isPro) {
        if (isOnLaunchBanner(placement) &&
                EasterEggDialogFragment.alwaysShowOnLaunchCheckBox.getValue(context)) {
            return true;
        }
        if (!isActiveToPreload(context, placement)) {
            return false;
        }
        return getBannerPrefs(context, isPro)
                .getBoolean(PREFS_ACTIVE_PREFIX + placement, true);
    }

    /**
     * The flag is written only when it differs from the stored value, defaulting to true, which
     * avoids a blocking commit when nothing changes.
     */
    @SuppressLint("ApplySharedPref")
    public void setActiveToShow(Context context, boolean isActive) {
        SharedPreferences sharedPreferences = getBannerPrefs(context, mIsPro);
        if (sharedPreferences.getBoolean(
                StringUtils.newBuilder(PREFS_ACTIVE_PREFIX).append(mPlacement).toString(), true) != isActive) {
            sharedPreferences.edit()
                    .putBoolean(StringUtils.newBuilder(PREFS_ACTIVE_PREFIX).append(mPlacement).toString(), isActive)
                    .commit();
        }
    }

    private synchronized String getEtag(Context context) {
        return getBannerPrefs(context, mIsPro)
                .getString(PREFS_ETAG_PREFIX + mPlacement, null);
    }

    private synchronized String getId(Context context) {
        return getBannerPrefs(context, mIsPro)
                .getString(PREFS_ID_PREFIX + mPlacement, null);
    }

    /**
     * The file is moved first, and the id and etag are recorded only if that succeeds, so the
     * preferences never point at an etag whose cache file was not stored.
     */
    public synchronized boolean setIdEtagCache(Context context, String id, String etag, File cacheFile) {
        if (setCacheFile(context, cacheFile, etag)) {
            setIdAndEtag(context, id, etag);
            return true;
        }
        return false;
    }

    public void setIdAndEtag(Context context, String id, String etag) {
        getBannerPrefs(context, mIsPro).edit()
                .putString(StringUtils.newBuilder(PREFS_ID_PREFIX).append(mPlacement).toString(), id)
                .putString(StringUtils.newBuilder(PREFS_ETAG_PREFIX).append(mPlacement).toString(), etag)
                .apply();
    }

    /**
     * A null or empty shown id leaves the history untouched and only queues the preload. For
     * example, a history already holding 20 ids loses index 0 before the new id is appended, so it
     * stays at 20.
     */
    public void preloadNext(Context context, String shown) {
        if (!TextUtils.isEmpty(shown)) {
            try {
                synchronized (sWriteShownPlacementLock) {
                    final SharedPreferences prefs = getShownPlacementsPrefs(context, mIsPro);
                    final String currentArray = prefs.getString(mPlacement, null);
                    JsonArray array;
                    if (TextUtils.isEmpty(currentArray)) {
                        array = new JsonArray();
                    } else {
                        array = JsonParser.parseString(currentArray).getAsJsonArray();
                        if (array.size() >= SHOWN_PLACEMENTS_COUNT_MAX) {
                            array.remove(0);
                        }
                    }
                    array.add(shown == null ? JsonNull.INSTANCE : new JsonPrimitive(shown));
                    prefs.edit().putString(mPlacement, array.toString()).apply();
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                AnalyticsUtils.reportException(ex, context);
            }
        }
        if (isPreloaded()) {
            WebBannerPreloaderService.enqueue(context, mPlacement);
        }
    }

    /**
     * Releases the downloaded banner of a placement once it was shown: it is not shown again until
     * the preloader has checked the placement anew, and that check is queued here. Writes with
     * commit, so call it off the main thread.
     */
    public static void unreserveDownload(Context context, String placement) {
        final Banner banner = new Banner(placement, context);
        banner.setActiveToShow(context, false);
        banner.preloadNext(context, null);
    }

    /**
     * Targets the cache file named after the etag. It returns true if the file was renamed or its
     * content copied there, and false only if both attempts failed.
     */
    private synchronized boolean setCacheFile(Context context, File file, String etag) {
        File newCacheFile = null;
        try {
            // An empty etag makes getCacheFile return null, and a missing cache folder makes it
            // throw; both end in the catch below.
            newCacheFile = getCacheFile(context, etag, mIsPro);
            if (!file.renameTo(newCacheFile)) {
                throw new IOException(file + " renameTo " + newCacheFile + " is failed");
            }
            return true;
        } catch (Throwable ex) {
            Log.e(TAG, "placement=" + mPlacement, ex);
            AnalyticsUtils.reportException(ex, context);

            // Rename failed: fall back to copying the file content
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                UtilsCommon.copyToFile(in, newCacheFile);
                return true;
            } catch (Throwable th) {
                Log.e(TAG, "placement=" + mPlacement, th);
                AnalyticsUtils.reportException(th, context);
            } finally {
                UtilsCommon.closeSilently(in);
            }
        }
        return false;
    }

    /**
     * Any failure, including an unset etag or an uncreatable cache folder, is reported and counts
     * as no file.
     */
    public boolean hasCacheFile(Context context) {
        try {
            File cacheFile = getCacheFile(context);
            return cacheFile != null && cacheFile.exists();
        } catch (Throwable ex) {
            ex.printStackTrace();
            AnalyticsUtils.reportException(ex, context);
        }
        return false;
    }

    /**
     * Pro banners never have asset files, because getAssetsFileMap returns null for them.
     */
    public boolean hasAssetsFile(Context context) {
        Map<String/*placement*/, LocalizedString/*etag*/> placementMapEtag = getAssetsFileMap(context, mIsPro);
        return placementMapEtag != null && placementMapEtag.containsKey(mPlacement);
    }

    /**
     * Always looks in the non-pro map. It is true only when one of the placement's localized file
     * names equals fileName plus ".html".
     */
    public static boolean hasAssetsFile(Context context, String placement, String fileName) {
        Map<String/*placement*/, LocalizedString/*etag*/> placementMapEtag = getAssetsFileMap(context, false);
        if (placementMapEtag != null) {
            LocalizedString localeFile = placementMapEtag.get(placement);
            if (localeFile != null) {
                return localeFile.containsValue(fileName + HTML_FILE_EXTENSION);
            }
        }
        return false;
    }

    /**
     * Returns null until an id has been stored. The cache file is null when no etag was stored,
     * and the call throws if the cache folder cannot be created.
     */
    public synchronized BannerInfo getBannerInfo(Context context) throws IOException {
        String id = getId(context);
        if (id == null) {
            return null;
        }
        String etag = getEtag(context);
        return new BannerInfo(id, etag, getCacheFile(context, etag, mIsPro));
    }

    public File getCacheFile(Context context) throws IOException {
        return getCacheFile(context, getEtag(context), mIsPro);
    }

    public String getPlacement() {
        return mPlacement;
    }

    private static SharedPreferences getShownPlacementsPrefs(Context context, boolean isPro) {
        return context.getSharedPreferences(isPro ?
                SHOWN_PLACEMENTS_PREFS_FILE + "_pro" :
                SHOWN_PLACEMENTS_PREFS_FILE, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getBannerPrefs(Context context, boolean isPro) {
        return context.getSharedPreferences(isPro ? TAG + "_pro" : TAG, Context.MODE_PRIVATE);
    }

    /**
     * Returns null for an empty prefix. External cache is preferred when storage is mounted and
     * the subfolder exists or can be made; otherwise the internal cache is used. For example,
     * prefix "abc" with isPro false gives <cache>/placements/abc.html.
     */
    public static File getCacheFile(final Context context,
                                    final String filePrefix,
                                    final boolean isPro) throws IOException {
        if (TextUtils.isEmpty(filePrefix)) {
            return null;
        }
        String cacheSubDir = isPro ? CACHE_PRO_DIR : CACHE_DIR;
        File cacheFolder = null;
        if (UtilsCommon.isExternalStorageMounted()) {
            final File externalCacheDir = context.getExternalCacheDir();
            if (externalCacheDir != null) {
                cacheFolder = new File(externalCacheDir, cacheSubDir);
                if (cacheFolder.isDirectory() || cacheFolder.mkdirs()) {
                    return new File(cacheFolder, StringUtils.concat(filePrefix, HTML_FILE_EXTENSION));
                }
            }
        }
        final File internalCacheDir = context.getCacheDir();
        if (internalCacheDir != null) {
            cacheFolder = new File(internalCacheDir, cacheSubDir);
            if (cacheFolder.isDirectory() || cacheFolder.mkdirs()) {
                return new File(cacheFolder, StringUtils.concat(filePrefix, HTML_FILE_EXTENSION));
            }
        }
        // Reached only when neither the external nor the internal cache subfolder could be found
        // or created.
        throw new IOException("The cache folder can't be created!");
    }

    public static String buildAssetsWebLink(String fileName) {
        return StringUtils.buildString(
                StringUtils.newBuilder("file:///android_asset/").append(ASSETS_DIR),
                File.separator, fileName, HTML_FILE_EXTENSION);
    }

    /**
     * Uses the localized file name from the asset list as stored, without adding an extension.
     */
    public String buildAssetsWebLink(Context context) {
        return StringUtils.newBuilder("file:///android_asset/").append(ASSETS_DIR)
                .append(File.separator).append(getAssetsFileName(context, mPlacement)).toString();
    }

    public static String getAssetsFileName(Context context, String placement) {
        final Map<String/*placement*/, LocalizedString/*etag*/> placementMapEtag =
                getAssetsFileMap(context, false);
        if (UtilsCommon.isEmpty(placementMapEtag)) {
            return null;
        }
        LocalizedString localeFile = placementMapEtag.get(placement);
        return localeFile != null ? localeFile.getLocalized(context) : null;
    }

    /**
     * Pro always gets null. A missing list.json caches an empty map, so it is not looked up again.
     * A read or parse failure returns null and leaves the cache unset, so a later call tries
     * again.
     */
    public static Map<String/*placement*/, LocalizedString/*etag*/> getAssetsFileMap(Context context, boolean asPro) {
        if (asPro) {
            return null;
        }
        Map<String/*placement*/, LocalizedString/*etag*/> placementMapEtag = sAssetsMapPlacementEtag;
        if (placementMapEtag == null) {
            synchronized (sAssetsMapPlacementEtagLock) {
                // Checked again under the lock so that only the first thread to arrive reads and
                // parses the file.
                if ((placementMapEtag = sAssetsMapPlacementEtag) == null) {
                    InputStream in = null;
                    InputStreamReader reader = null;
                    BufferedReader buffered = null;
                    try {
                        AssetManager assetManager = context.getAssets();
                        final String[] files = assetManager.list(ASSETS_DIR);
                        if (!Utils.containsObject(files, ASSETS_LIST_FILE_NAME)) {
                            return sAssetsMapPlacementEtag = Collections.emptyMap();
                        }
                        in = assetManager.open(ASSETS_DIR + File.separator + ASSETS_LIST_FILE_NAME);
                        reader = new InputStreamReader(in);
                        buffered = new BufferedReader(reader);
                        Type subscriptionType = new TypeToken<Map<String/*placement*/, LocalizedString/*etag*/>>(){}.getType();
                        placementMapEtag = new Gson().fromJson(buffered, subscriptionType);
                        // Published as read-only because the same map is shared by every caller.
                        sAssetsMapPlacementEtag = Collections.unmodifiableMap(placementMapEtag);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        AnalyticsUtils.reportException(ex, context);
                        return null;
                    } finally {
                        UtilsCommon.closeSilently(buffered);
                        UtilsCommon.closeSilently(reader);
                        UtilsCommon.closeSilently(in);
                    }
                }
            }
        }
        return placementMapEtag;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order, string then flag, must match the private parcel constructor.
        dest.writeString(mPlacement);
        // Parcel.writeBoolean is only available on newer platform versions
        if (UtilsCommon.isQOrLater()) {
            dest.writeBoolean(mIsPro);
        } else {
            dest.writeInt(mIsPro ? 1 : 0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final ClassLoaderCreator<Banner> CREATOR = new ClassLoaderCreator<Banner>() {

        @Override
        public Banner createFromParcel(Parcel parcel) {
            return createFromParcel(parcel, (ClassLoader) null);
        }

        @Override
        public Banner createFromParcel(Parcel parcel, ClassLoader classLoader) {
            return new Banner(parcel, classLoader);
        }

        @Override
        public Banner[] newArray(int size) {
            return new Banner[size];
        }
    };

    /**
     * A snapshot of one stored download: server id, etag and the cache file derived from that
     * etag, which may be null or may not exist on disk.
     */
    public static class BannerInfo {
        public final String id;
        public final String etag;
        public final File cacheFile;

        public BannerInfo(String id, String etag, File cacheFile) {
            this.id = id;
            this.etag = etag;
            this.cacheFile = cacheFile;
        }
    }
}
