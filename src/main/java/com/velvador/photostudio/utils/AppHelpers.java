package com.velvador.photostudio.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.color.MaterialColors;
import com.google.gson.Gson;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.client.RestClient;
import com.velvador.photostudio.events.ProcessingResultEvent.Kind;
import com.velvador.photostudio.events.ProcessingSimilarResultEvent;
import com.velvador.photostudio.loaders.RetrofitLoader;
import com.velvador.photostudio.models.AppShareItem;
import com.velvador.photostudio.models.CropNRotateBase;
import com.velvador.photostudio.models.CropNRotateModel;
import com.velvador.photostudio.models.DocModel;
import com.velvador.photostudio.models.TypedContent;
import com.velvador.photostudio.models.WebShareSnapchatData;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudio.utils.hashtaghelper.HashTagHelper;
import com.velvador.photo.opeapi.ImageProcessModel;
import com.velvador.stickers.utils.IStickerAnalyticsTracker;
import com.velvador.stickers.utils.UtilsCommon;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import retrofit2.Response;

/**
 * Small app-wide helpers: media extensions, share targets, tinting, tutorials flags, error and
 * analytics shortcuts.
 */
public final class AppHelpers {
    public static final String TAG = "AppHelpers";

    public static final String PKG_INSTAGRAM = "com.instagram.android";
    public static final String PKG_SNAPCHAT = "com.snapchat.android";
    public static final String PKG_FACEBOOK = "com.facebook.katana";
    public static final String PKG_TIKTOK = "com.zhiliaoapp.musically";

    private static final String TUTORIALS_PREFS = "tutorials";

    /** Share providers by id, as the web pages and the share list send them. */
    private static final Map<Integer, String[]> PROVIDER_PACKAGES = new HashMap<>();
    /** Display names used as the analytics provider of a package. */
    private static final Map<String, String> APP_NAMES = new HashMap<>();

    static {
        PROVIDER_PACKAGES.put(1, new String[]{PKG_INSTAGRAM});
        PROVIDER_PACKAGES.put(2, new String[]{PKG_FACEBOOK});
        PROVIDER_PACKAGES.put(3, new String[]{PKG_SNAPCHAT});
        PROVIDER_PACKAGES.put(4, new String[]{"com.whatsapp", "com.whatsapp.w4b"});
        PROVIDER_PACKAGES.put(5, new String[]{"com.facebook.orca"});
        PROVIDER_PACKAGES.put(6, new String[]{"org.telegram.messenger"});
        PROVIDER_PACKAGES.put(7, new String[]{"com.vkontakte.android"});
        PROVIDER_PACKAGES.put(8, new String[]{"com.twitter.android"});
        PROVIDER_PACKAGES.put(10, new String[]{"com.viber.voip"});
        PROVIDER_PACKAGES.put(11, new String[]{"com.google.android.apps.messaging"});
        PROVIDER_PACKAGES.put(12, new String[]{PKG_TIKTOK, "com.ss.android.ugc.trill", "com.ss.android.ugc.aweme"});

        APP_NAMES.put(PKG_INSTAGRAM, "instagram");
        APP_NAMES.put(PKG_FACEBOOK, "facebook");
        APP_NAMES.put(PKG_SNAPCHAT, "snapchat");
        APP_NAMES.put("com.whatsapp", "whatsapp");
        APP_NAMES.put("com.whatsapp.w4b", "whatsapp");
        APP_NAMES.put("com.facebook.orca", "messenger");
        APP_NAMES.put("org.telegram.messenger", "telegram");
        APP_NAMES.put("com.vkontakte.android", "vk");
        APP_NAMES.put("com.twitter.android", "twitter");
        APP_NAMES.put("com.viber.voip", "viber");
        APP_NAMES.put("com.google.android.apps.messaging", "messages");
        APP_NAMES.put(PKG_TIKTOK, "tiktok");
        APP_NAMES.put("com.ss.android.ugc.trill", "tiktok");
        APP_NAMES.put("com.ss.android.ugc.aweme", "tiktok");
    }

    private AppHelpers() {
    }

    // ---------- share targets ----------

    /** Instagram. */
    public static boolean isInstagram(@Nullable String packageName) {
        return PKG_INSTAGRAM.equals(packageName);
    }

    /** Snapchat. */
    public static boolean isSnapchat(@Nullable String packageName) {
        return PKG_SNAPCHAT.equals(packageName);
    }

    /** Facebook. */
    public static boolean isFacebook(@Nullable String packageName) {
        return PKG_FACEBOOK.equals(packageName);
    }

    /** The analytics name of a known app, or null. */
    @Nullable
    public static String getAppName(@Nullable String packageName) {
        return packageName == null ? null : APP_NAMES.get(packageName);
    }

    /** A target can be started only when it names an activity of an installed app. */
    public static boolean isStartable(@Nullable ResolveInfo resolveInfo) {
        return resolveInfo != null && resolveInfo.activityInfo != null
                && resolveInfo.activityInfo.applicationInfo != null;
    }

    /** The share targets that handle intent, as items of the given kind. */
    @NonNull
    public static List<AppShareItem> getShareItems(Context context, @Nullable String provider, Kind kind,
                                        Intent intent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
        List<AppShareItem> list = new ArrayList<>(infos == null ? 0 : infos.size());
        if (infos == null) return list;
        for (ResolveInfo info : infos) {
            if (!isStartable(info)) continue;
            String name = provider;
            if (TextUtils.isEmpty(name)) {
                name = getAppName(info.activityInfo.applicationInfo.packageName);
            }
            if (TextUtils.isEmpty(name)) {
                name = info.activityInfo.applicationInfo.packageName;
            }
            list.add(new AppShareItem(name, kind, info));
        }
        return list;
    }

    /**
     * The share targets of one provider for one kind. For Instagram, igShareTo (feed, stories,
     * direct) keeps only those activities; null keeps all.
     */
    @Nullable
    public static List<AppShareItem> getProviderShareItems(Context context, Kind kind, int providerId,
                                        @Nullable String[] igShareTo) {
        String[] packages = PROVIDER_PACKAGES.get(providerId);
        if (packages == null) return null;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(kind == Kind.URL ? "text/plain" : kind == Kind.GIF ? "image/gif" : kind == Kind.VIDEO ? "video/*" : "image/*");
        List<AppShareItem> result = new ArrayList<>();
        for (String pkg : packages) {
            intent.setPackage(pkg);
            for (AppShareItem item : getShareItems(context, getAppName(pkg), kind, intent)) {
                if (providerId == 1 && igShareTo != null) {
                    boolean keep = false;
                    for (String to : igShareTo) {
                        ShareHelper$IgShareTo target = ShareHelper$IgShareTo.fromValue(to);
                        if (target != null && target.className.equals(item.getClassName())) {
                            keep = true;
                            break;
                        }
                    }
                    if (!keep) continue;
                }
                result.add(item);
            }
        }
        return result;
    }

    /** The first kind, in the given order, that a provider's apps can share. */
    @Nullable
    public static List<AppShareItem> getFirstProviderShareItems(Context context, List<Kind> kinds, int providerId,
                                        @Nullable String[] igShareTo) {
        for (Kind kind : kinds) {
            List<AppShareItem> list = getProviderShareItems(context, kind, providerId, igShareTo);
            if (!UtilsCommon.isEmpty(list)) return list;
        }
        return null;
    }

    /** Adds the items of sublist that list does not hold yet. */
    public static void addMissingItems(List<AppShareItem> list, @Nullable List<AppShareItem> sublist) {
        if (sublist == null) return;
        outer:
        for (AppShareItem item : sublist) {
            for (AppShareItem existing : list) {
                if (item.resolveInfoEquals(existing)) continue outer;
            }
            list.add(item);
        }
    }

    /** Shares an image to Facebook with a hashtag through the share dialog. */
    public static boolean shareToFacebook(Context context, @Nullable Uri imageUri, @Nullable String hashtag) {
        if (!(context instanceof Activity) || imageUri == null) return false;
        if (!ShareDialog.canShow(SharePhotoContent.class)) return false;
        SharePhoto photo = new SharePhoto.Builder().setImageUrl(imageUri).build();
        SharePhotoContent.Builder builder = new SharePhotoContent.Builder().addPhoto(photo);
        if (!TextUtils.isEmpty(hashtag)) {
            builder.setShareHashtag(new ShareHashtag.Builder().setHashtag(hashtag).build());
        }
        new ShareDialog((Activity) context).show(builder.build());
        return true;
    }

    /** Adds the Snapchat sticker and attachment of a web share to a Snapchat intent. */
    public static void fillWebShareSnapchatIntent(Context context, Intent intent, @Nullable File stickerFile,
                          @Nullable WebShareSnapchatData scData) {
        fillSnapchatIntent(context, intent, null, stickerFile, scData == null ? null : scData.getAttachmentUrl(), scData);
    }

    /** Fills a Snapchat intent: package, attachment url, caption and the sticker file. */
    public static void fillSnapchatIntent(Context context, Intent intent, @Nullable Size size,
                          @Nullable File stickerFile, @Nullable String attachmentUrl,
                          @Nullable WebShareSnapchatData scData) {
        intent.setPackage(PKG_SNAPCHAT);
        if (!TextUtils.isEmpty(attachmentUrl)) {
            intent.putExtra("attachmentUrl", attachmentUrl);
        }
        if (scData != null && !TextUtils.isEmpty(scData.getCaptionText())) {
            intent.putExtra("captionText", scData.getCaptionText());
        }
        if (stickerFile != null) {
            Uri stickerUri = Utils.getFileUri(context, stickerFile);
            Bundle sticker = new Bundle();
            sticker.putParcelable("uri", stickerUri);
            if (size != null) {
                sticker.putInt("width", size.getWidth());
                sticker.putInt("height", size.getHeight());
            }
            if (scData != null) {
                if (scData.getStickerPosX() != null) sticker.putDouble("posX", scData.getStickerPosX());
                if (scData.getStickerPosY() != null) sticker.putDouble("posY", scData.getStickerPosY());
                if (scData.getStickerRotation() != null) sticker.putDouble("rotation", scData.getStickerRotation());
                if (scData.getStickerWidth() != null) sticker.putDouble("width", scData.getStickerWidth());
                if (scData.getStickerHeight() != null) sticker.putDouble("height", scData.getStickerHeight());
            }
            intent.putExtra("sticker", sticker);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.grantUriPermission(PKG_SNAPCHAT, stickerUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    // ---------- media types ----------

    /** The lower-case extension of a uri, without the dot, or "" when it has none. */
    @NonNull
    public static String getExtension(@Nullable Uri uri) {
        if (uri == null) return "";
        String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (TextUtils.isEmpty(ext)) {
            String path = uri.getLastPathSegment();
            int dot = path == null ? -1 : path.lastIndexOf('.');
            ext = dot < 0 ? "" : path.substring(dot + 1);
        }
        return ext.toLowerCase(Locale.US);
    }

    /** A gif extension. */
    public static boolean isGifExtension(@Nullable String ext) {
        return "gif".equalsIgnoreCase(ext);
    }

    /** A video extension. */
    public static boolean isVideoExtension(@Nullable String ext) {
        if (ext == null) return false;
        switch (ext.toLowerCase(Locale.US)) {
            case "mp4":
            case "webm":
            case "3gp":
            case "mov":
            case "mkv":
                return true;
            default:
                return false;
        }
    }

    /** A file name with an image or video extension. */
    public static boolean isMediaFileName(@Nullable String filename) {
        if (filename == null) return false;
        int dot = filename.lastIndexOf('.');
        if (dot < 0) return false;
        String ext = filename.substring(dot + 1).toLowerCase(Locale.US);
        return isGifExtension(ext) || isVideoExtension(ext) || "jpg".equals(ext) || "jpeg".equals(ext) || "png".equals(ext) || "webp".equals(ext);
    }

    /** The file extension, with its dot, for a result at uri: from the content type, else the uri. */
    @NonNull
    public static String getResultExtension(@Nullable Uri uri, @Nullable MediaType contentType) {
        String ext = null;
        if (contentType != null) {
            ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType.type() + "/" + contentType.subtype());
        }
        if (TextUtils.isEmpty(ext)) ext = getExtension(uri);
        if (TextUtils.isEmpty(ext)) ext = "jpg";
        return "." + ext;
    }

    /** Decodes an image, sampled down so that its longer side is about targetSize. */
    @NonNull
    public static Bitmap decodeSampledBitmap(Context context, Uri uri, int targetSize) throws java.io.IOException {
        ContentResolver resolver = context.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int sample = 1;
        int longer = Math.max(options.outWidth, options.outHeight);
        while (targetSize > 0 && longer / (sample * 2) >= targetSize) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream in = resolver.openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) throw new java.io.IOException("Can't decode " + uri);
        return bitmap;
    }

    /** Blurs a mutable bitmap in place with three box passes of the given radius. */
    public static void blur(Bitmap bitmap, int radius) {
        if (radius < 1) return;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, tmp, w, h, radius, true);
            boxBlur(tmp, pixels, w, h, radius, false);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            int a = 0, red = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int p = src[index(line, Math.min(Math.max(i, 0), len - 1), w, horizontal)];
                a += p >>> 24; red += (p >> 16) & 0xFF; g += (p >> 8) & 0xFF; b += p & 0xFF;
            }
            int div = 2 * r + 1;
            for (int i = 0; i < len; i++) {
                dst[index(line, i, w, horizontal)] = ((a / div) << 24) | ((red / div) << 16) | ((g / div) << 8) | (b / div);
                int out = src[index(line, Math.max(i - r, 0), w, horizontal)];
                int in = src[index(line, Math.min(i + r + 1, len - 1), w, horizontal)];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
                g += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
                b += (in & 0xFF) - (out & 0xFF);
            }
        }
    }

    private static int index(int line, int pos, int w, boolean horizontal) {
        return horizontal ? line * w + pos : pos * w + line;
    }

    // ---------- views ----------

    public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver observer,
                          ViewTreeObserver.OnGlobalLayoutListener listener) {
        ViewTreeObserver vto = observer.isAlive() || view == null ? observer : view.getViewTreeObserver();
        if (vto.isAlive()) vto.removeOnGlobalLayoutListener(listener);
    }

    /** The colour the app paints the navigation bar and tab bars with. */
    public static int getNavigationBarColor(Context context) {
        return MaterialColors.getColor(context, com.google.android.material.R.attr.colorSurface, Color.BLACK);
    }

    /** Keeps a bottom view clear of the navigation bar by padding it with the inset. */
    public static void padForNavigationBar(Context context, @Nullable View view) {
        if (view == null) return;
        final int start = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), start + bars.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }

    public static void tintProgressBar(@Nullable ProgressBar progressBar) {
        if (progressBar == null) return;
        Utils.tintProgressBar(progressBar.getContext(), progressBar);
    }

    public static void setProgressBarColor(@Nullable ProgressBar progressBar, @Nullable Integer color) {
        if (progressBar == null || color == null) return;
        ColorStateList tint = ColorStateList.valueOf(color);
        progressBar.setIndeterminateTintList(tint);
        progressBar.setProgressTintList(tint);
    }

    public static void tintSwipeRefreshLayout(@Nullable SwipeRefreshLayout layout) {
        if (layout == null) return;
        layout.setColorSchemeColors(MaterialColors.getColor(layout, androidx.appcompat.R.attr.colorPrimary));
    }

    public static void setImageTint(@Nullable ImageView view, @Nullable Integer color) {
        if (view == null) return;
        ImageViewCompat.setImageTintList(view, color == null ? null : ColorStateList.valueOf(color));
    }

    public static void tintMenu(@Nullable Menu menu, int color) {
        if (menu == null) return;
        for (int i = 0; i < menu.size(); i++) {
            tintMenuItem(menu.getItem(i), color);
        }
    }

    public static void tintMenuItem(@Nullable MenuItem item, int color) {
        if (item == null) return;
        Drawable icon = item.getIcon();
        if (icon == null) return;
        icon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(icon, color);
        item.setIcon(icon);
    }

    @NonNull
    public static HashTagHelper createHashTagHelper(View view, @Nullable HashTagHelper.OnClickListener listener) {
        int color = MaterialColors.getColor(view, com.google.android.material.R.attr.colorSecondary, 0xFF05B0FF);
        return new HashTagHelper(color, color, listener);
    }

    /** Starts a loader, or restarts it when it already exists. */
    public static <D> Loader<D> startLoader(LoaderManager loaderManager, int id,
                                   LoaderManager.LoaderCallbacks<D> callbacks) {
        return loaderManager.getLoader(id) == null
                ? loaderManager.initLoader(id, null, callbacks)
                : loaderManager.restartLoader(id, null, callbacks);
    }

    /**
     * Starts the callback's loader under id; its result goes to onSuccess, or to onError when the
     * load failed.
     */
    public static <D> Loader<RetrofitLoader.Response<D>> startLoader(LoaderManager loaderManager, int id,
                                                           final RetrofitLoader.Callback<D> callback) {
        return startLoader(loaderManager, id, new LoaderManager.LoaderCallbacks<RetrofitLoader.Response<D>>() {
            @NonNull
            @Override
            public Loader<RetrofitLoader.Response<D>> onCreateLoader(int loaderId, @Nullable Bundle args) {
                return callback.getLoader();
            }

            @Override
            public void onLoadFinished(@NonNull Loader<RetrofitLoader.Response<D>> loader, RetrofitLoader.Response<D> response) {
                if (response.error != null) {
                    callback.onError(response.error);
                } else {
                    callback.onSuccess(response.data);
                }
            }

            @Override
            public void onLoaderReset(@NonNull Loader<RetrofitLoader.Response<D>> loader) {
            }
        });
    }

    // ---------- tutorials ----------

    /** True while the named tutorial has not been shown yet. */
    public static boolean isTutorialNew(Context context, String tutorial) {
        return !context.getSharedPreferences(TUTORIALS_PREFS, Context.MODE_PRIVATE).getBoolean(tutorial, false);
    }

    /** Marks the named tutorial as shown. */
    public static void setTutorialShown(Context context, String tutorial) {
        context.getSharedPreferences(TUTORIALS_PREFS, Context.MODE_PRIVATE).edit().putBoolean(tutorial, true).apply();
    }

    // ---------- app start ----------

    /** An activity opened from outside the app makes sure the config is on its way. */
    public static void preloadSettings(Activity activity) {
        Settings.preloadAsync(activity.getApplicationContext());
    }

    // ---------- errors and analytics ----------

    public static void showError(Context context, @Nullable String tag, @Nullable Throwable t) {
        Log.e(tag == null ? TAG : tag, "error", t);
        ErrorHandler.showErrorToast(context, t);
    }

    @NonNull
    public static IStickerAnalyticsTracker getStickerAnalyticsTracker(Context context) {
        return AnalyticsEvent.stickerAnalyticsTracker;
    }

    /** How long rendering a result of the given size took. */
    public static void logResultRenderTime(Context context, @Nullable String size, long millis) {
        AnalyticsWrapper.getAnalyticManager(context).sendEvent("result_render_time",
                EventParams.builder().putString("size", size).putString("ms", Long.toString(millis)).getParams(), false);
    }

    // ---------- deep links ----------

    /**
     * A deep link could not be handled: the failure (reason, and the kind of link) is logged with
     * the push's values, and the link counts as received but not handled.
     */
    public static void logDeeplinkFailed(Context context, boolean inForeground, String value1, String value2, String action,
                          String reason, String kind, Uri uri, AnalyticsEvent.DeeplinkType type) {
        AnalyticsWrapper.getAnalyticManager(context).sendEvent("deeplink_failed", EventParams.builder()
                .putBoolean("isAppInForeground", inForeground)
                .putString("v1", value1).putString("v2", value2).putString("action", action)
                .putString("reason", reason).putString("kind", kind).getParams(), false);
        AnalyticsEvent.logDeeplinkReceived(context, uri, false, type, reason);
    }

    // ---------- processing api parameters ----------

    /** One "key=value;" parameter. */
    @NonNull
    public static String param(String key, @Nullable Object value) {
        return key + "=" + value + ";";
    }

    // ---------- similar results ----------

    /**
     * Asks the similar-search server for contents like the first cropped photo and posts the
     * answer as a sticky ProcessingSimilarResultEvent for the session.
     */
    public static void searchSimilar(Context context, double sessionId, @Nullable CropNRotateModel[] cropModels,
                          @Nullable ImageProcessModel[] imageModels) throws Exception {
        if (cropModels == null || cropModels.length == 0 || imageModels == null || imageModels.length == 0) {
            throw new IllegalStateException("No photo for similar search");
        }
        CropNRotateBase crop = cropModels[0].cropNRotate != null ? cropModels[0].cropNRotate : new CropNRotateBase();
        ImageProcessModel image = imageModels[0];
        List<String> urls = new ArrayList<>(imageModels.length);
        for (ImageProcessModel model : imageModels) {
            if (model != null && model.target != null && model.target.uri != null) urls.add(model.target.uri.toString());
        }
        Gson gson = new Gson();
        CompositionAPI api = RestClient.getClient(context);
        Response<List<CompositionAPI.Doc>> response = api.searchSimilar(
                gson.toJson(urls), gson.toJson(image.crop), crop.flip, crop.rotateDegrees).execute();
        List<TypedContent> contents = new ArrayList<>();
        if (response.isSuccessful() && response.body() != null) {
            for (CompositionAPI.Doc doc : response.body()) {
                contents.add(new DocModel(doc));
            }
        }
        AnalyticsEvent.logSimilarPhotosReceived(context, response.isSuccessful(), response.code(),
                response.isSuccessful() ? null : response.message(), null, null);
        EventBus.getDefault().postSticky(new ProcessingSimilarResultEvent(sessionId, contents, null, cropModels));
    }
}
