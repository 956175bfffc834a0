/*
 * Holds the app's remote configuration as one object whose public fields mirror the config
 * sections, with nested classes for the sections and Gson annotations where a JSON key differs
 * from the field name. `get` loads it once per process from the database layer, and `set` swaps it
 * and posts a change event. `prepare` resolves effect and combo ids in a freshly parsed Config
 * into objects in place, so the accessors that read those resolved fields depend on it having run.
 * Most static methods read one section and supply a default when it is absent. Some keep counters
 * and flags in a private SharedPreferences file named after TAG, and in static fields that last
 * for the process.
 */
package com.velvador.photostudio.models.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.widget.ImageView;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.annotations.SerializedName;
import com.velvador.analytics.vmanalytics.EventParams;
import com.velvador.analytics.vmanalytics.VMAnalyticManager;
import com.velvador.kbd.models.KbdNotifications;
import com.velvador.photostudio.client.CompositionAPI;
import com.velvador.photostudio.client.ImageSearchAPI;
import com.velvador.photostudio.client.RestClient;
import com.velvador.photostudio.db.DbImpl;
import com.velvador.photostudio.diffutil.SameItem;
import com.velvador.photostudio.doll.DollActivity;
import com.velvador.photostudio.events.ConfigSettingsChangedEvent;
import com.velvador.photostudio.events.ProcessingResultEvent;
import com.velvador.photostudio.fragments.EasterEggDialogFragment;
import com.velvador.photostudio.models.AdModel;
import com.velvador.photostudio.models.AdScrollModel;
import com.velvador.photostudio.models.AdSource;
import com.velvador.photostudio.models.CompositionModel;
import com.velvador.photostudio.models.CompositionStep;
import com.velvador.photostudio.models.LinkModel;
import com.velvador.photostudio.models.RepeatModel;
import com.velvador.photostudio.models.StubModel;
import com.velvador.photostudio.models.SubscriptionState;
import com.velvador.photostudio.models.TemplateModel;
import com.velvador.photostudio.models.TypedContent;
import com.velvador.photostudio.models.neuroport.NeuroLayout;
import com.velvador.photostudio.models.neuroport.NeuroPortraitHelper;
import com.velvador.photostudio.models.neuroport.NeuroPortraitStyleModel;
import com.velvador.photostudio.utils.KtUtils;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper;
import com.velvador.photostudio.utils.network.OkHttpUtils;
import com.velvador.photostudio.wastickers.config.WAConfig;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.models.SizeF;
import com.velvador.stickers.utils.UtilsCommon;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

public class Settings {
    /**
     * Serves both as the log tag and as the name of the SharedPreferences file that every counter
     * and flag below is stored in, so changing its value orphans all stored on-launch, tutorial,
     * draw-info, download and similar-original state.
     */
    public static final String TAG = UtilsCommon.createTag(Settings.class.getSimpleName());

    /**
     * Volatile so the double-checked locking in get publishes a fully built instance to other
     * threads without taking the lock on every read.
     */
    private static volatile Settings sSettings;
    /**
     * Process-wide latch for getSimilarShowOriginalsSeconds; once any call sets it, every later
     * call in the same process returns 0, whatever the config or stored counter says.
     */
    private static boolean sSimilarOriginalsShowed;
    /**
     * Keys inside the TAG-named preferences file; each is read and written only by the methods of
     * this class that use it.
     */
    private static final String SIMILAR_SHOW_ORIGINAL_COUNTER = "similar_show_originals_counter";
    private static final String POST_DOWNLOAD_COUNTER = "post_download_counter";
    private static final String DRAW_INFO_COUNTER = "draw_info_counter";
    private static final String PRO_TUTORIAL_SHOWED = "pro_tutorial_showed";
    private static final String ON_LAUNCH_BANNER_NEW_SHOWED = "on_launch_banner_showed";
    private static final String ON_LAUNCH_CAMPAIGN = "on_launch_campaign";
    private static final String ON_LAUNCH_CLOSING_TIME = "on_launch_closing_time";
    /**
     * Wildcard token accepted in place of a country code, compared case-insensitively in
     * goProInAppEnable and in the sharing order lists.
     */
    private static final String ANY_LOCALE = "world";

    public Ads ads;
    public Ads adsLow;
    public Ads adsPro;
    public Map<String, Alert> alerts;
    /**
     * Many int fields are flags where only the value 1 enables the feature, so 0, a missing key
     * and any other number all read as off in their getters.
     */
    public int allowCompositionCreate;
    public int allowCompositionCreateMp4;
    public int allowProfileNew;
    public AnimateBeforeAfter animateBeforeAfter;
    public AppUpdate appUpdate;
    public Map<String, Badge> badges;
    public CustomShare celebShare;
    public int colorCorrection;
    public String configGenerateDatetime;
    public int configMaxAge;
    /**
     * Boxed so that an absent key (null) can be told apart from an explicit 0 in
     * getConfigMaxAgeMillis, which keeps the 5-minute default only in the null or negative case.
     */
    public Integer configMaxAgeTrial;
    public int confirmExit;
    public Construct construct;
    public CustomShare customShare;
    public CustomWatermark[] customWatermark;
    public int defaultTab;
    public Map<String, ArrayList<Doll.Style>> doll;
    public DumpUserPhotos dumpUserPhotos;
    public EmailToSupport emailToSupport;
    public Feed feed;
    public Content.Link feedTopBanner;
    public ForceDefaultTab forceDefaultTab;
    public GDPR gdpr;
    public Map<String, GoProItem> goPro;
    public HashMap<String, GoProDummy[]> goProDummy;
    public String[] goProInAppEnable;
    public GoProOnLaunchBanner goproOnLaunchBanner;
    public GoProBanner goprobanner;
    public GoProBanner goprobannerPro;
    public int goprobannerType;
    public int handleBackOnRootScreen;
    public int hideIgShareDialog;
    public int hideWatermark;
    public History history;
    public Iws iws;
    public Keyboard keyboard;
    public Login login;
    public String moreAppsLink;
    public int nativeRateUsAlert;
    public NetworkTraces networkTraces;
    public NeuroPortrait neuroPortrait;
    public Notifications notifications;
    public Map<String, PhotoChooserItem> photoChooser;
    public int photoChooserShowCelebCaption;
    public int photoChooserWebEnable;
    public int postdownloadGoprobannerRate;
    public Postprocessing postprocessing;
    public int postprocessingDrawInfo;
    public int postprocessingFacedetectOriginalPhoto;
    public int proComboListType;
    public Processing processing;
    public int profileThemeSupport;
    public int purchaseApiTimeout;
    public int rateUsAlert;
    public KbdRecommended recommended;
    public int resubscribePostdownloadCounter;
    public Localized<ResubscribeTexts> resubscribeTexts;
    public int resubscribeType;
    public int[] reworkInterstitialFreq;
    public SearchFilter searchFilter;
    public String shareIgTag;
    public Sharing sharing;
    public int showCategoriesInSideNavigation;
    public int showNewProfile;
    public Similar similar;
    public Stickers stickers;
    public int stopLoadingPromo;
    public HashMap<String, SubscribeOption> subscribeOptionsNew;
    public int templateStyle;
    public Timeouts timeouts;
    public int tutorialType;
    public UnitedNations un;
    public int unlockScreenshot;
    public Watermark watermark;
    /**
     * Unlike most int flags these start at 1 and their getters test for != 0, so the features stay
     * on unless the value is set to exactly 0; analyticsFlushSeconds starts at 10.
     */
    public int analyticsFlushSeconds = 10;
    public int showTagsInFeeds = 1;
    public int showTagsOnComboPage = 1;
    public int showTagsOnShare = 1;
    public int allowComments = 1;
    public int allowAddText = 1;
    /**
     * Filled by prepare with every doll combo that passed validation, keyed by combo id; it starts
     * empty, so getDollCombos never returns null.
     */
    public HashMap<Integer, CompositionAPI.Doc> innerDollComboMap = new HashMap<>();
    /**
     * Starts non-null, though getWebTabExpirationTime still checks for null in case the field is
     * overwritten.
     */
    public Web web = new Web();

    public static boolean confirmExit(Context context) {
        return 1 == get(context).confirmExit;
    }

    public static boolean isStopLoadingPromo(Context context) {
        return 1 == get(context).stopLoadingPromo;
    }

    /**
     * Double-checked locking: the fast path reads the volatile field once into a local, and only
     * the first callers contend for the lock while DbImpl.loadSettings runs. After that the
     * instance changes only through set. Every accessor dereferences the returned object directly.
     */
    public static Settings get(Context context) {
        Settings instance = sSettings;
        if (instance == null) {
            synchronized (Settings.class) {
                if ((instance = sSettings) == null) {
                    instance = sSettings = DbImpl.loadSettings(context, true);
                }
            }
        }
        return instance;
    }

    /**
     * Warms the singleton on a background task so the first synchronous get from the UI does not
     * wait on the database load.
     */
    public static void preloadAsync(final Context context) {
        KtUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                get(context);
            }
        });
    }

    /**
     * Swaps the instance without locking; callers already holding the old object keep reading it.
     * The event is posted after the swap, so subscribers that call get see the new settings. The
     * cached timeout values live on the instance, so they start over too.
     */
    public static void set(Settings settings) {
        sSettings = settings;
        EventBus.getDefault().post(new ConfigSettingsChangedEvent(settings));
    }

    @ProActionFor
    public static String getProAction(Context context, String pro) {
        // Picks a purchase action by the device's resource-locale country: the first key in the
        // action map whose country list contains that country (case-insensitive) wins. Otherwise
        // it returns defaultAction. It returns null when goPro or the item is missing. Example:
        // action {"a": ["US","CA"], "b": ["DE"]} with country "de" gives "b", and with "FR" gives
        // defaultAction. If a country sits under two keys, the map's iteration order decides.
        Map<String, Settings.GoProItem> goPro = Settings.get(context).goPro;
        if (goPro != null) {
            GoProItem item = goPro.get(pro);
            if (item != null) {
                // Uses the configuration locale's country, not AnalyticsDeviceInfo.getBestCountry
                // as the sharing and timeout lookups do, so the two can disagree.
                String country = context.getResources().getConfiguration().locale.getCountry();
                Map<String, ArrayList<String>> action = item.action;
                if (action != null) {
                    for (Map.Entry<String, ArrayList<String>> entry : action.entrySet()) {
                        ArrayList<String> value = entry.getValue();
                        if (UtilsCommon.isEmptyCollection(value)) continue;
                        for (String s : value) {
                            if (country.equalsIgnoreCase(s)) {
                                return entry.getKey();
                            }
                        }
                    }
                }
                return item.defaultAction;
            }
        }

        return null;
    }

    public static long getPurchaseApiTimeout(Context context) {
        // The config gives seconds; zero or negative falls back to 5. Example: 0 gives 5000 ms, 12
        // gives 12000 ms.
        long timeout = Settings.get(context).purchaseApiTimeout;
        if (timeout <= 0) timeout = 5;
        return TimeUnit.SECONDS.toMillis(timeout);
    }

    public static List<String> getActiveSubscribeSkus(Context context) {
        // Returns null for a missing or empty map, but an empty list when options exist and none
        // has active == 1. Empty keys are skipped, and the order follows HashMap iteration.
        HashMap<String, SubscribeOption> options = Settings.get(context).subscribeOptionsNew;
        if (UtilsCommon.isEmptyMap(options)) return null;
        List<String> result = new ArrayList<>(options.size());
        for (String key : options.keySet()) {
            if (!TextUtils.isEmpty(key)) {
                SubscribeOption s = options.get(key);
                if (s != null && s.active == 1) {
                    result.add(key);
                }
            }
        }
        return result;
    }

    public static String getAdMobShareVideoId(Context context) {
        // Like the other ad accessors it goes through getAdsSettings, so pro users always get null
        // here.
        Ads settings = getAdsSettings(context);
        return settings != null ? settings.adMobShareVideoId : null;
    }

    public static String getPostDownloadSmartInterstitialId(Context context) {
        Ads settings = getAdsSettings(context);
        return settings == null ? null : settings.adMobSmartInterstitialId;
    }

    public static String getPostDownloadInterstitialId(Context context) {
        Ads settings = getAdsSettings(context);
        return settings == null ? null : settings.adMobPostdownloadInterstitialId;
    }

    /**
     * True when either the smart or the regular post-download interstitial id is non-empty.
     */
    public static boolean isPostdownloadInterstitialIdExist(Context context) {
        return !TextUtils.isEmpty(getPostDownloadSmartInterstitialId(context))
                || !TextUtils.isEmpty(getPostDownloadInterstitialId(context));
    }

    public static ArrayList<RepeatModel> getAdsRepeatModels(Context context, String type) {
        return null;
    }

    public static Ads.AdSettings getWebAdSettings(Context context, String key) {
        Ads settings = getAdsSettings(context);
        // Looks up a web ad placement by key and returns null when the ads section or its web map
        // is missing or empty.
        return settings != null && !UtilsCommon.isEmptyMap(settings.web) ? settings.web.get(key) : null;
    }

    public static Ads.AdSettings getWebInterstitialAdSettings(Context context, String key) {
        // Narrows the placement to admob interstitials; any other provider or type, including null
        // ones, yields null.
        Ads.AdSettings adSettings = getWebAdSettings(context, key);
        return adSettings == null || !"admob".equals(adSettings.provider)
                || !"interstitial".equals(adSettings.type) ? null : adSettings;
    }

    public static Ads.AdSettings getWebProcessingNativeRectAdSettings(Context context) {
        // Always reads the "processing" placement and accepts it only when its type is "native".
        Ads.AdSettings adSettings = getWebAdSettings(context, "processing");
        return adSettings == null || !"native".equals(adSettings.type) ? null : adSettings;
    }

    public static boolean isGoProInAppEnable(Context context) {
        // Each entry is a country code or the "world" wildcard, matched against the
        // resource-locale country; an absent or empty list disables in-app pro everywhere.
        String[] accessPoints = Settings.get(context).goProInAppEnable;
        if (UtilsCommon.isEmptyArray(accessPoints)) {
            return false;
        }

        final String country = context.getResources().getConfiguration().locale.getCountry();
        for (String point : accessPoints) {
            if (ANY_LOCALE.equalsIgnoreCase(point) || country.equalsIgnoreCase(point)) return true;
        }
        return false;
    }

    public static boolean isWebProBanner(Context context) {
        // Needs both goprobannerType == 1 and an in-app pro entry matching the country.
        return 1 == Settings.get(context).goprobannerType && isGoProInAppEnable(context);
    }

    public static Map<String, String> getPlacementsInstalledParams(Context context, String placement) {
        // Walks banner, then params, then the placement entry and returns its installed map, with
        // null at the first missing level.
        GoProBanner proBanner = getGoProBanner(context);

        if (proBanner != null && !UtilsCommon.isEmptyMap(proBanner.params)) {
            GoProBanner.PlacementsParams params = proBanner.params.get(placement);
            if (params != null) {
                return params.installed;
            }
        }

        return null;
    }

    public static String[] getPlacementsPreloadOrder(Context context) {
        GoProBanner proBanner = getGoProBanner(context);

        return proBanner != null ? proBanner.order : null;
    }

    public static boolean isIgnoreBackWebBanner(Context context, String item) {
        GoProBanner proBanner = getGoProBanner(context);

        // True only when the item appears in the banner's ignoreBack list; a missing banner or
        // empty list gives false.
        return proBanner != null &&
                !UtilsCommon.isEmptyCollection(proBanner.ignoreBack) &&
                proBanner.ignoreBack.contains(item);
    }

    public static GoProBanner getGoProBanner(Context context) {
        // Every banner accessor in this class reads goprobannerPro, not goprobanner.
        return Settings.get(context).goprobannerPro;
    }

    public static String getWebProBannerBaseUrl(Context context) {
        GoProBanner proBanner = Settings.getGoProBanner(context);

        // Returns null when there is no banner or no URL. Otherwise, when the debug placements
        // checkbox is ticked, the URL is passed through Utils.rewriteUrlString first.
        if (proBanner == null || TextUtils.isEmpty(proBanner.url)) {
            return null;
        }

        return EasterEggDialogFragment.testPlacementsCheckBox.getValue(context) ?
                Utils.rewriteUrlString(context, proBanner.url, true) : proBanner.url;
    }

    public static int getWebProBannerRequestTimeout(Context context) {
        GoProBanner proBanner = Settings.getGoProBanner(context);
        // -1 means not configured; setWebProBannerRequestTimeout treats any value <= 0 as keeping
        // the preset client.
        return proBanner != null ? proBanner.timeout : -1;
    }

    public static boolean isShowGoProButtonToolbar(Context context) {
        GoProBanner proBanner = getGoProBanner(context);
        // The toolbar button stays visible unless buttonsHide.toolbar is exactly 1; missing
        // sections mean visible.
        return proBanner == null || proBanner.buttonsHide == null || proBanner.buttonsHide.toolbar != 1;
    }

    public static boolean isShowGoProButtonSide(Context context) {
        GoProBanner proBanner = getGoProBanner(context);
        // Same rule as the toolbar button, applied to buttonsHide.side.
        return proBanner == null || proBanner.buttonsHide == null || proBanner.buttonsHide.side != 1;
    }

    //
    // On Launch

    public static boolean isOnLaunchActive(Context context) {
        // On-launch is active only when in-app pro is enabled for the country and "on_launch" is
        // listed in the banner preload order.
        return isGoProInAppEnable(context)
                && getGoProBanner(context) != null
                && Utils.containsObject(getGoProBanner(context).order, "on_launch");
    }

    public static ShowOnLaunchReason isOnLaunchWebProBanner(Context context, boolean checkCampaign) {
        // Decides why, if at all, the on-launch banner shows, checking in priority order: country
        // enablement, config presence, the debug always-show toggle, then (only with
        // checkCampaign) first-launch and campaign rules, then the repeat timer. The first rule
        // that fires decides the reason.
        if (!isGoProInAppEnable(context)) return ShowOnLaunchReason.NO;

        GoProOnLaunchBanner goproOnLaunchBanner = get(context).goproOnLaunchBanner;
        if (goproOnLaunchBanner == null || goproOnLaunchBanner.users == null) return ShowOnLaunchReason.NO;

        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);

        // The debug toggle forces one show per process, because sOnLaunchAlwaysShown is never
        // reset, not even by resetOnLaunchWebProBannerSession.
        if (EasterEggDialogFragment.alwaysShowOnLaunchCheckBox.getValue(context) && !sOnLaunchAlwaysShown) {
            sOnLaunchAlwaysShown = true;
            return ShowOnLaunchReason.EASTER_EGG;
        }

        if (checkCampaign) {
            // The default session index marks the first session. There the banner qualifies only
            // if it was never recorded as shown and users.new is 1; in any later session it
            // qualifies when returning is 1.
            boolean showFirstLaunch =
                    AnalyticsEvent.DEFAULT_SESSION_IDX == AnalyticsEvent.getSessionIdx(context)
                            ? !prefs.getBoolean(ON_LAUNCH_BANNER_NEW_SHOWED, false) && goproOnLaunchBanner.users.newUser == 1
                            : goproOnLaunchBanner.users.returning == 1;
            if (showFirstLaunch) {
                String filter = goproOnLaunchBanner.users.newAndroidIdFilter;
                String androidId;
                // the first character of the android id has to be listed in the filter
                boolean fpriters = TextUtils.isEmpty(filter) || TextUtils.isEmpty(androidId = Utils.getAndroidId(context, true)) ?
                        true : filter.contains(androidId.substring(0, 1).toLowerCase(Locale.US));
                // An empty filter or an unavailable device id lets the banner through. Example:
                // filter "0123" with an id starting "a7" fails the check, so evaluation falls
                // through to the campaign rule instead of returning.
                if (fpriters) return ShowOnLaunchReason.FIRST_LAUNCH;
            }

            // The stored campaign is written when the banner is shown, so a new config campaign
            // triggers one show. Example: config "spring" with nothing stored gives CAMPAIGN, and
            // after setOnLaunchWebProBannerShowed stores "spring" it gives no campaign show. An
            // empty config campaign with a non-empty stored one also counts as a change.
            String oldCampaign = prefs.getString(ON_LAUNCH_CAMPAIGN, null);
            boolean showCampaign =
                    TextUtils.isEmpty(goproOnLaunchBanner.users.campaign) ?
                            !TextUtils.isEmpty(oldCampaign) :
                            !goproOnLaunchBanner.users.campaign.equals(oldCampaign);
            if (showCampaign) return ShowOnLaunchReason.CAMPAIGN;
        }

        // A repeat fires at most once per session, because showing sets sOnLaunchRepeatShown. A
        // missing closing time reads as 0, so the elapsed minutes are huge and the first eligible
        // check repeats. Example: repeatAfterMin 60 and closed 90 minutes ago gives REPEAT; closed
        // 30 minutes ago gives NO.
        if (goproOnLaunchBanner.users.repeatAfterMin > 0 && !sOnLaunchRepeatShown) {
            long lastTime = prefs.getLong(ON_LAUNCH_CLOSING_TIME, 0);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - lastTime);
            if (minutes >= goproOnLaunchBanner.users.repeatAfterMin) {
                return ShowOnLaunchReason.REPEAT;
            }
        }

        return ShowOnLaunchReason.NO;
    }

    /**
     * Process-wide latches for isOnLaunchWebProBanner: the always-show one lasts the whole
     * process, and the repeat one lasts until the next session reset.
     */
    private static boolean sOnLaunchAlwaysShown = false;
    private static boolean sOnLaunchRepeatShown = false;

    public static void resetOnLaunchWebProBannerSession() {
        // Clears only the repeat latch, so a new session can repeat the banner while the debug
        // always-show latch stays set.
        sOnLaunchRepeatShown = false;
    }

    public static void setOnLaunchWebProBannerShowed(final Context context) {
        // Sets the session latch first, so a repeat check in this session fails even before the
        // preferences write lands.
        sOnLaunchRepeatShown = true;
        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // Records the new-user flag, the closing time and the current campaign together, so the
        // first-launch, repeat and campaign rules all see this show.
        if (prefs == null) return;

        final SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(ON_LAUNCH_BANNER_NEW_SHOWED, true);
        edit.putLong(ON_LAUNCH_CLOSING_TIME, System.currentTimeMillis());

        GoProOnLaunchBanner goproOnLaunchBanner = get(context).goproOnLaunchBanner;
        if (goproOnLaunchBanner != null && goproOnLaunchBanner.users != null) {
            // A null campaign is stored with putString(null), which SharedPreferences treats as
            // removing the key; a later empty config campaign then compares as unchanged.
            edit.putString(ON_LAUNCH_CAMPAIGN, goproOnLaunchBanner.users.campaign);
        }
        // The edits are staged on the calling thread, so their values are fixed now, and only the
        // blocking commit runs on the named thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                edit.commit();
            }
        }, "VM-Settings.OnL").start();
    }

    //
    // Rest
    public static OkHttpClient setWebProBannerRequestTimeout(Context context, OkHttpClient preset) {
        // The banner timeout is given in seconds and converted for OkHttp. Example: 7 is passed as
        // 7000 for both timeout arguments of withTimeouts, and a new client is built from the
        // preset. With no positive timeout the preset itself is returned.
        int timeout = getWebProBannerRequestTimeout(context);
        if (timeout > 0) {
            timeout *= 1000; // Web spec in seconds but okhttp need millies
            OkHttpClient.Builder builder = OkHttpUtils.withTimeouts(preset, timeout, timeout);
            return builder.build();
        } else {
            return preset;
        }
    }

    public static void resetProTutorialBannerShowed(Context context) {
        // Clears the flag so the pro tutorial banner counts as not yet shown.
        setProTutorialBannerShowed(context, false);
    }

    public static void setProTutorialBannerShowed(Context context) {
        setProTutorialBannerShowed(context, true);
    }

    /**
     * Shared writer for both public setters; the method reference binds the editor after
     * putBoolean, and the blocking commit runs on its own thread.
     */
    private static void setProTutorialBannerShowed(Context context, final boolean showed) {
        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor edit = prefs.edit();
        final Runnable runnable = edit.putBoolean(PRO_TUTORIAL_SHOWED, showed)::commit;
        new Thread(runnable, "VM-Settings.PrT").start();
    }

    /**
     * Defaults to false. Because the write commits on a separate thread, a read made right after
     * setting can still return the earlier value.
     */
    public static boolean isProTutorialBannerShowed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        return prefs.getBoolean(PRO_TUTORIAL_SHOWED, false);
    }

    public static GoProDummyPair getGoProDummy(Context context, @GoProDummyType String type, int itemCount) {
        // Rotates through the configured dummies for the type by itemCount; the fallback is the
        // first entry unless the chosen one already is it. Example: 3 entries with itemCount 4
        // picks index 1 with arr[0] as fallback; itemCount 3 picks index 0 with no fallback. A
        // negative itemCount gives a negative remainder and an invalid index. Missing data yields
        // a pair of nulls, never null itself.
        HashMap<String, GoProDummy[]> goProDummy = Settings.get(context).goProDummy;
        if (UtilsCommon.isEmptyMap(goProDummy)) return new GoProDummyPair(null, null);

        GoProDummy[] arr = goProDummy.get(type);
        if (UtilsCommon.isEmptyArray(arr)) return new GoProDummyPair(null, null);

        final GoProDummy primary = arr[itemCount % arr.length];
        final GoProDummy secondary = (itemCount % arr.length) != 0 ? arr[0] : null;
        return new GoProDummyPair(primary, secondary);
    }

    //
    // Post process

    public static String[] getSharePriorityPackages(Context context, boolean animated) {
        // Chooses which share targets come first for the best-known country. The first order entry
        // whose countries contain that country and whose apps are non-empty wins immediately.
        // Otherwise the last "world" entry with apps is used. Example: [{world: A}, {BR: B}] gives
        // B for BR and A for US. An entry matching the country but without apps is passed over and
        // does not fall back to its own wildcard.
        Settings settings = Settings.get(context);
        Sharing sharing = settings.sharing;
        if (sharing == null || sharing.order == null) return null;
        Sharing.Order[] param = animated ? sharing.order.animated : sharing.order.image;
        if (UtilsCommon.isEmptyArray(param)) return null;

        final String country = AnalyticsDeviceInfo.getBestCountry(context);

        String[] result = null;
        for (Sharing.Order order : param) {
            if (order == null || UtilsCommon.isEmptyArray(order.countries)) continue;
            if (Utils.containsIgnoreCase(order.countries, country)) {
                if (!UtilsCommon.isEmptyArray(order.apps)) return order.apps;
            } else if (Utils.containsIgnoreCase(order.countries, ANY_LOCALE)) {
                if (!UtilsCommon.isEmptyArray(order.apps)) result = order.apps;
            }
        }
        return result;
    }

    public static String[] getShareIgnorePackages(Context context) {
        // Returns the raw disable list, which may be null.
        Sharing sharing = Settings.get(context).sharing;
        return sharing == null ? null : sharing.disable;
    }

    public static boolean isShowIgShareDialog(Context context) {
        return Settings.get(context).hideIgShareDialog != 1;
    }

    public static WAConfig getStickers(Context context) {
        Stickers stickers = Settings.get(context).stickers;
        return stickers != null ? stickers.waStickers : null;
    }

    public static boolean isStickersShowInSidebar(Context context) {
        Stickers stickers = Settings.get(context).stickers;
        return false;
    }

    public static void loadBadge(Context context, ImageView imageView, BadgeKind kind) {
        // The badge key is the kind's name; a missing map, a missing entry or an invalid badge
        // shows the kind's drawable instead.
        Map<String, Settings.Badge> badgeMap = Settings.get(context).badges;
        Badge.load(context,
                badgeMap != null ? badgeMap.get(kind.name) : null, imageView, kind.resId);
    }

    /**
     * Collects the top-level and iws badges and downloads each valid one into Glide's cache.
     * Badge.load reads only from the cache, so badges not preloaded here show their placeholder.
     * Each download is waited on, so this must run off the main thread. A failure is printed and
     * the loop moves on to the next badge.
     */
    public void preloadBadges(Context context) {
        List<Badge> list = new ArrayList<>();
        if (badges != null) {
            list.addAll(badges.values());
        }
        if (iws != null && iws.badges != null) {
            list.addAll(iws.badges.values());
        }
        for (Badge badge : list) {
            if (!badge.isValid()) continue;
            try {
                RequestBuilder<Drawable> builder = Glide.with(context).load(badge.url);
                // Sizes are in dp; isValid has already guaranteed two entries, each between 1 and
                // 199.
                int width = UtilsCommon.dpToPx(badge.size[0]);
                int height = UtilsCommon.dpToPx(badge.size[1]);
                builder.dontTransform().submit(width, height).get();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean hasFxSearchFilter(Context context) {
        // Only checks that the search filter section exists, not that it has keywords or
        // suggestions.
        return Settings.get(context).searchFilter != null;
    }

    @Nullable
    public static Map<String, String> getSearchKeywords(Context context) {
        SearchFilter filter = get(context).searchFilter;
        return filter != null ? filter.keywords : null;
    }

    @Nullable
    public static SearchSuggestions[] getSearchSuggestions(Context context) {
        SearchFilter filter = get(context).searchFilter;
        return filter != null ? filter.suggestions : null;
    }

    public static String getIwsTitle(Context context, String key) {
        // An empty key uses the built-in web title string. Otherwise a localized title from the
        // iws section is used when present, and the key itself serves as the title when none is
        // found.
        String title = key;
        if (TextUtils.isEmpty(key)) {
            return context.getString(R.string.photo_chooser_web_iws_web);
        }

        Iws iws = get(context).iws;
        if (iws != null && iws.titles != null) {
            LocalizedString localizedString = iws.titles.get(key);
            if (localizedString != null) {
                title = localizedString.getLocalized(context);
            }
        }
        return title;
    }

    public static void loadIwsMultiPlaceholder(Context context, ImageView imageView, String key) {
        Iws iws = Settings.get(context).iws;
        // An empty key, a missing iws section or an unknown key all lead Badge.load to show the
        // multi placeholder.
        Badge badge = (!TextUtils.isEmpty(key) && iws != null && iws.badges != null) ?
                iws.badges.get(key) : null;
        Badge.load(context, badge, imageView, R.drawable.photo_chooser_multi_placeholder);
    }

    public static boolean isForcingDefaultTab(Context context, String key) {
        // True only for a non-empty key listed in iws.forcingDefaultTab.
        if (!TextUtils.isEmpty(key)) {
            Iws iws = Settings.get(context).iws;
            return iws != null && !UtilsCommon.isEmptyCollection(iws.forcingDefaultTab) && iws.forcingDefaultTab.contains(key);
        }
        return false;
    }

    public static String getMoreAppsLink(Context context) {
        // Falls back to a fixed store link when the config leaves the link empty.
        String link = Settings.get(context).moreAppsLink;
        return TextUtils.isEmpty(link) ? "https://play.google.com/store/apps/dev?id=DEVELOPER_ID" : link;
    }

    public static int getHistoryLimit(Context context) {
        History history = Settings.get(context).history;
        int defHistoryLimit = 30;
        // Non-positive or absent limits fall back to 30 history entries.
        return history != null && history.limit > 0 ? history.limit : defHistoryLimit;
    }

    public static boolean isShowHistoryInProfile(Context context) {
        History history = Settings.get(context).history;
        // Shown in the profile only when showInProfile is exactly 1.
        return history != null && history.showInProfile == 1;
    }

    public static int getDumpUserPhotosCount(Context context) {
        DumpUserPhotos dumpUserPhotos = Settings.get(context).dumpUserPhotos;
        // Zero when the section is absent, which also makes isShowDumpUserPhotos return false.
        return dumpUserPhotos != null ? dumpUserPhotos.count : 0;
    }

    public static String getShareIgTag(Context context) {
        String shareIgTag = Settings.get(context).shareIgTag;
        // Falls back to a fixed tag string when none is configured.
        return TextUtils.isEmpty(shareIgTag) ? "@sample_studio #samplestudio" : shareIgTag;
    }

    public static String getFeedDefaultUrl(Context context) {
        Feed feed = Settings.get(context).feed;
        // A missing feed section or entry passes a null URL into rewriteUrlString together with
        // the test-server flag; the same pattern holds for the recent, best and trending feeds.
        String url = feed != null && feed.start != null ? feed.start.url : null;

        return Utils.rewriteUrlString(context, url, RestClient.isUseTestServer(context));
    }

    public static String getFeedRecentUrl(Context context) {
        Feed feed = Settings.get(context).feed;
        String url = feed != null && feed.recent != null ? feed.recent.url : null;

        return Utils.rewriteUrlString(context, url, RestClient.isUseTestServer(context));
    }

    public static boolean isFeedRecentExist(Context context) {
        Feed feed = Settings.get(context).feed;
        // The recent feed counts as existing when the section or entry is absent; only a truthy
        // hide value removes it.
        return feed == null || feed.recent == null || !UtilsCommon.toBoolean(feed.recent.hide);
    }

    public static String getFeedBestUrl(Context context) {
        Feed feed = Settings.get(context).feed;
        String url = feed != null && feed.best != null ? feed.best.url : null;

        return Utils.rewriteUrlString(context, url, RestClient.isUseTestServer(context));
    }

    public static String getFeedTrendingUrl(Context context) {
        Feed feed = Settings.get(context).feed;
        String url = feed != null && feed.trending != null ? feed.trending.url : null;

        return Utils.rewriteUrlString(context, url, RestClient.isUseTestServer(context));
    }

    public static int getDefaultTab(Context context) {
        // A forced tab wins when its rules match, and match may send a one-time analytics event;
        // otherwise defaultTab is returned, which is 0 when unset.
        com.velvador.photostudio.models.config.Settings.ForceDefaultTab forceDefaultTab = get(
                context).forceDefaultTab;
        if (forceDefaultTab != null && forceDefaultTab.match(context)) {
            return forceDefaultTab.id;
        }
        return Settings.get(context).defaultTab;
    }

    public static int getDumpUserPhotosExifCount(Context context) {
        DumpUserPhotos dumpUserPhotos = Settings.get(context).dumpUserPhotos;
        return dumpUserPhotos != null ? dumpUserPhotos.exifCount : 0;
    }

    public static boolean isShowDumpUserPhotos(Context context) {
        // Test builds never show it. Otherwise it needs a positive count, the first session when
        // newUser is 1, and localized custom texts for the current locale; without those texts
        // nothing is shown.
        if (UtilsCommon.isTestBuild()) return false;

        DumpUserPhotos dumpUserPhotos = Settings.get(context).dumpUserPhotos;
        if (dumpUserPhotos == null || dumpUserPhotos.count <= 0) return false;

        if (dumpUserPhotos.newUser == 1) {
            if (AnalyticsEvent.DEFAULT_SESSION_IDX != AnalyticsEvent.getSessionIdx(context)) {
                return false;
            }
        }

        DumpUserPhotos.CustomTexts customTexts = getDumpUserPhotosCustomTexts(context);
        return customTexts != null;
    }

    @Nullable
    public static DumpUserPhotos.CustomTexts getDumpUserPhotosCustomTexts(Context context) {
        // Returns null when the section or its texts are missing; otherwise Localized.getLocalized
        // picks the entry for the context.
        DumpUserPhotos dumpUserPhotos = Settings.get(context).dumpUserPhotos;
        return dumpUserPhotos != null && dumpUserPhotos.customTexts != null ?
                dumpUserPhotos.customTexts.getLocalized(context) : null;
    }

    public static int getDumpUserPhotosPushLimit(Context context) {
        DumpUserPhotos dumpUserPhotos = Settings.get(context).dumpUserPhotos;
        // Clamped to at least 1 when the section exists; 10 when it is absent. Example: pushLimit
        // 0 gives 1, and pushLimit 25 gives 25.
        return dumpUserPhotos != null ? Math.max(1, dumpUserPhotos.pushLimit) : 10;
    }

    public static boolean isShowRemoveUserPhotos(Context context) {
        DumpUserPhotos dumpUserPhotos = Settings.get(context).dumpUserPhotos;
        // The remove option stays visible unless forceHideRemove is exactly 1.
        return dumpUserPhotos == null || dumpUserPhotos.forceHideRemove != 1;
    }

    @Nullable
    public static DumpUserPhotos.RemoveCustomTexts getRemoveUserPhotosCustomTexts(Context context) {
        DumpUserPhotos dumpUserPhotos = Settings.get(context).dumpUserPhotos;
        return dumpUserPhotos != null && dumpUserPhotos.removeCustomTexts != null ?
                dumpUserPhotos.removeCustomTexts.getLocalized(context) : null;
    }

    public static boolean isShowNationsWarning(Context context) {
        UnitedNations un = Settings.get(context).un;
        // The warning shows only when the section exists with enable == 1.
        return un != null && un.enable == 1;
    }

    public static int getAnimateFeedBeforeAfterCount(Context context) {
        AnimateBeforeAfter beforeAfter = Settings.get(context).animateBeforeAfter;
        // 0 when the section is absent; isAnimateFeedBeforeAfter is true whenever the section
        // exists, even with count 0.
        return beforeAfter != null ? beforeAfter.count : 0;
    }

    public static boolean isAnimateFeedBeforeAfter(Context context) {
        return Settings.get(context).animateBeforeAfter != null;
    }

    public static float getAnimateFeedBeforeAfterVisiblePercent(Context context) {
        AnimateBeforeAfter beforeAfter = Settings.get(context).animateBeforeAfter;
        // -1 signals that the section is missing, while 0 is a configured value.
        return beforeAfter != null ? beforeAfter.visiblePercent : -1;
    }

    public static boolean isAnimateFeedBeforeAfterToRight(Context context) {
        AnimateBeforeAfter beforeAfter = Settings.get(context).animateBeforeAfter;
        // Any direction other than the exact string "left", including null, animates to the right.
        return beforeAfter == null || !"left".equals(beforeAfter.direction);
    }

    public static HashMap<Integer, CompositionAPI.Doc> getDollCombos(Context context) {
        // Returns the live map that prepare fills, not a copy.
        return Settings.get(context).innerDollComboMap;
    }

    public static List<Doll.Style> getDollStyles(Context context, String tag) {
        // An empty tag looks up the "default" key; a missing or empty style list yields null
        // rather than an empty list.
        Map<String, ArrayList<Doll.Style>> doll = Settings.get(context).doll;

        if (!UtilsCommon.isEmptyMap(doll)) {
            ArrayList<Doll.Style> styles = doll.get(TextUtils.isEmpty(tag) ? "default" : tag);
            if (!UtilsCommon.isEmptyCollection(styles)) {
                return styles;
            }
        }

        return null;
    }

    public static Login.Providers getLoginProviders(Context context) {
        Login login = Settings.get(context).login;
        // Null means no login section; Providers.isEnable then decides each provider.
        return login == null ? null : login.providers;
    }

    public static Watermark getWatermark(Context context, List<CompositionStep> steps) {
        Settings settings = get(context);
        // Starts from the global watermark and switches to a custom one only when exactly one
        // valid custom entry shares an effect id with the steps. Example: steps {10, 20} with
        // A{10} and B{30} gives A's watermark; with A{10} and B{20} the global one is kept.
        Watermark watermark = settings.watermark;

        if (!UtilsCommon.isEmptyArray(settings.customWatermark) && !UtilsCommon.isEmptyCollection(steps)) {
            HashSet<Integer> ids = new HashSet<>(steps.size());
            // Step ids are narrowed to int to match the int effect ids in the custom entries.
            for (CompositionStep step : steps) ids.add((int) step.id);

            CustomWatermark customWatermark = null;
            for (CustomWatermark s : settings.customWatermark) {
                if (s == null || UtilsCommon.isEmptyIntArray(s.effects)
                        || s.watermark == null || !s.watermark.isValid()) continue;

                for (int effect : s.effects) {
                    if (ids.contains(effect)) {
                        if (customWatermark == null) {
                            customWatermark = s;
                        } else {
                            // A second matching entry makes the choice ambiguous, so the global
                            // watermark is returned at once.
                            return watermark;
                        }
                        // Stops scanning this entry's effects after its first hit, so an entry
                        // with several matching effects still counts once.
                        break;
                    }
                }
            }
            if (customWatermark != null) watermark = customWatermark.watermark;
        }
        return watermark;
    }

    //
    // NeuroPortrait
    public static boolean isValidNeuroPortrait(Context context) {
        NeuroPortrait portrait = get(context).neuroPortrait;
        // Valid only when the first style resolved an effect during prepare, not merely when the
        // section exists.
        return portrait != null && getNeuroFirstStyleEffect(context) != null;
    }

    public static boolean isNeuroPortraitEditMaskEnable(Context context) {
        NeuroPortrait portrait = get(context).neuroPortrait;

        return portrait != null && portrait.editMaskEnable == 1;
    }

    public static Uri getNeuroPortraitCameraOverlay(Context context) {
        // Returns the parsed overlay URI, or null when the camera section or overlay string is
        // missing or Utils.parseUriOrNull rejects it.
        NeuroPortrait portrait = get(context).neuroPortrait;
        if (portrait != null && portrait.camera != null && !TextUtils.isEmpty(portrait.camera.overlay)) {
            return Utils.parseUriOrNull(portrait.camera.overlay);
        }
        return null;
    }

    public static boolean isNeuroPortraitCamera(Context context, boolean retry) {
        // Reads styleRetry on retry and photoChooser otherwise; both must equal "camera", and the
        // device must report some camera.
        NeuroPortrait portrait = get(context).neuroPortrait;

        return portrait != null
                && "camera".equals(retry ? portrait.styleRetry : portrait.photoChooser)
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static void preloadNeuroOverlays(Context context) {
        // Collects overlay URLs from the base layouts, plus custom layouts not already collected,
        // and starts a download for each without waiting. This is safe to call from any thread,
        // and failures are not reported. Duplicates within the base layouts are not removed.
        NeuroPortrait portrait = get(context).neuroPortrait;
        if (portrait == null || UtilsCommon.isEmptyArray(portrait.layout)) return;

        List<String> urls = new ArrayList<>(portrait.layout.length);
        for (NeuroLayout layout : portrait.layout) {
            if (layout != null && !TextUtils.isEmpty(layout.overlayUrl)) {
                urls.add(layout.overlayUrl);
            }
        }
        if (!UtilsCommon.isEmptyMap(portrait.customLayout)) {
            for (String key : portrait.customLayout.keySet()) {
                NeuroLayout[] layouts = portrait.customLayout.get(key);
                if (UtilsCommon.isEmptyArray(layouts)) continue;
                for (NeuroLayout layout : layouts) {
                    if (layout != null && !TextUtils.isEmpty(layout.overlayUrl) && !urls.contains(layout.overlayUrl)) {
                        urls.add(layout.overlayUrl);
                    }
                }
            }
        }

        RequestManager manager = Glide.with(context);
        for (String url : urls) {
            manager.downloadOnly().load(url).submit();
        }
    }

    @Nullable
    public static PhotoChooserItem.NeuroCameraTutorial[] getNeuroCameraTutorial(Context context) {
        // Returns the tutorial steps of the "neuro_portrait" chooser entry, or null when they are
        // missing or empty.
        Map<String, PhotoChooserItem> photoChooser = Settings.get(context).photoChooser;
        if (photoChooser != null) {
            PhotoChooserItem photo = photoChooser.get("neuro_portrait");
            if (photo != null && !UtilsCommon.isEmptyArray(photo.cameraTutorial)) {
                return photo.cameraTutorial;
            }
        }
        return null;
    }

    @Nullable
    public static Effect getNeuroPortraitOriginalCropEffect(Context context, int effectId) {
        // The crop effect is filled by prepare from cropEffectId; an unknown style or an
        // unresolved id yields null.
        NeuroPortrait.Style style = getNeuroPortraitStyle(context, effectId);
        return style != null ? style.mCropEffect : null;
    }

    public static float[][] getNeuroAsp(Context context) {
        // Converts the configured aspect strings through Effect.getAspect and
        // TemplateModel.parseAspects; an absent or empty list falls back to StubModel.DEFAULT_ASP.
        NeuroPortrait portrait = get(context).neuroPortrait;
        if (portrait != null && !UtilsCommon.isEmptyArray(portrait.asp)) {
            String aspectStr = Effect.getAspect(portrait.asp);
            return TemplateModel.parseAspects(aspectStr);
        }

        return StubModel.DEFAULT_ASP;
    }

    @Nullable
    public static NeuroPortraitStyleModel getNeuroFirstStyleEffect(Context context) {
        // Looks only at the first style; if prepare could not resolve its effect this returns null
        // even when later styles resolved.
        NeuroPortrait portrait = get(context).neuroPortrait;
        if (portrait != null && !UtilsCommon.isEmptyArray(portrait.styles)
                && portrait.styles[0].mEffect != null) {
            return new NeuroPortraitStyleModel(context, portrait.styles[0]);
        }
        return null;
    }

    @NonNull
    public static List<TemplateModel> getNeuroStyles(Context context) {
        // Keeps config order and skips null styles and styles whose effect prepare could not
        // resolve; never returns null.
        NeuroPortrait portrait = get(context).neuroPortrait;
        if (portrait != null && !UtilsCommon.isEmptyArray(portrait.styles)) {
            List<TemplateModel> styles = new ArrayList<>(portrait.styles.length);
            for (int i = 0; i < portrait.styles.length; i++) {
                NeuroPortrait.Style style = portrait.styles[i];
                if (style == null || style.mEffect == null) continue;
                styles.add(new NeuroPortraitStyleModel(context, style));
            }
            return styles;
        }
        return new ArrayList<>();
    }

    @Nullable
    public static NeuroPortrait.Style getNeuroPortraitStyle(Context context, int effectId) {
        // Returns the first style whose effectId matches; later styles with the same id are
        // unreachable here.
        NeuroPortrait portrait = get(context).neuroPortrait;
        if (portrait != null && !UtilsCommon.isEmptyArray(portrait.styles)) {
            for (NeuroPortrait.Style style : portrait.styles) {
                if (style == null || style.effectId != effectId) continue;
                return style;
            }
        }
        return null;
    }

    public static float getNeuroFreeRangeLimit(Context context) {
        // Accepts values in (0, 1] and otherwise returns 1. Example: 0.4 stays 0.4, while 0 or 1.5
        // give 1.
        NeuroPortrait portrait = get(context).neuroPortrait;
        if (portrait != null
                && portrait.freeRangeLimit > 0
                && portrait.freeRangeLimit <= 1) {
            return portrait.freeRangeLimit;
        }
        return 1;
    }

    @Nullable
    public static NeuroLayout[] getNeuroLayouts(Context context, int effectId) {
        // Returns the named custom layout set when the style names a non-empty one that exists;
        // otherwise the base layout array, which may itself be null.
        NeuroPortrait portrait = get(context).neuroPortrait;
        if (portrait == null) return null;

        if (!UtilsCommon.isEmptyMap(portrait.customLayout)) {
            NeuroPortrait.Style style = getNeuroPortraitStyle(context, effectId);
            if (style != null && !TextUtils.isEmpty(style.customLayout)) {
                NeuroLayout[] layouts = portrait.customLayout.get(style.customLayout);
                if (!UtilsCommon.isEmptyArray(layouts)) {
                    return layouts;
                }
            }
        }

        return portrait.layout;
    }

    public static PostprocessingTab[] getPostprocessingTabs(Context context, Postprocessing.Kind kind, int width, int height, boolean isPro) {
        // Neuro portraits build one tab on the fly from the style effect ids in config order. The
        // constructor kinds use construct tabs, EFFECTS and GIF use the postprocessing tab lists,
        // and any other kind gets null. Every non-null result passes through
        // filterPostprocessingTabs with the image size and pro state.
        if (kind == Postprocessing.Kind.NEURO_PORTRAIT) {
            NeuroPortrait portrait = get(context).neuroPortrait;
            if (portrait == null || UtilsCommon.isEmptyArray(portrait.styles)) return null;

            PostprocessingTab tab = new PostprocessingTab();
            tab.content = new int[portrait.styles.length];
            for (int i = 0; i < portrait.styles.length; i++) {
                tab.content[i] = portrait.styles[i].effectId;
            }

            return PostprocessingTab.filterPostprocessingTabs(new PostprocessingTab[]{tab}, kind, width, height, isPro);
        } else if (kind == Postprocessing.Kind.CONSTRUCTOR_ALL || kind == Postprocessing.Kind.CONSTRUCTOR_EFFECTS) {
            Construct construct = get(context).construct;
            if (construct == null) return null;
            return PostprocessingTab.filterPostprocessingTabs(construct.constructFiltersTabs, kind, width, height, isPro);
        } else {
            Postprocessing postprocessing = get(context).postprocessing;
            if (postprocessing == null) return null;

            switch (kind) {
                case EFFECTS:
                    return PostprocessingTab.filterPostprocessingTabs(postprocessing.processingFiltersTabs, kind, width, height, isPro);
                case GIF:
                    return PostprocessingTab.filterPostprocessingTabs(postprocessing.processingGifTabs, kind, width, height, isPro);
            }
            return null;
        }
    }

    public static Notifications.NotificationContent getNotification(Context context, int id) {
        Notifications notifications = Settings.get(context).notifications;
        // Returns the first content with the requested id that also has an action, title and body;
        // an incomplete entry with that id is skipped, not returned.
        if (notifications == null || UtilsCommon.isEmptyArray(notifications.content)) return null;

        for (Notifications.NotificationContent content : notifications.content) {
            if (content != null && content.id == id
                    && content.action != null && content.title != null && content.body != null) {
                return content;
            }
        }
        return null;
    }

    public static Notifications.NotificationEvent getLocalNotifications(Context context, String event) {
        Notifications notifications = Settings.get(context).notifications;
        // Returns null for an empty event name or when localV2 is missing or empty.
        if (notifications != null && !UtilsCommon.isEmptyMap(notifications.localV2) && !TextUtils.isEmpty(event)) {
            return notifications.localV2.get(event);
        }
        return null;
    }

    /**
     * Allows the draw info hint up to postprocessingDrawInfo times across launches. Each true
     * result increments the stored counter with a synchronous commit, hence the lint suppression.
     * Example: with a limit of 3, the first three calls return true and the fourth returns false.
     * The counter is never reset here, so raising the limit shows the hint again.
     */
    @SuppressLint("ApplySharedPref")
    public static boolean isNeedDrawInfo(Context context) {
        int counter = Settings.get(context).postprocessingDrawInfo;

        if (counter <= 0) return false;

        SharedPreferences p = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        int c = p.getInt(DRAW_INFO_COUNTER, 0);
        if (c < counter) {
            SharedPreferences.Editor edit = p.edit();
            edit.putInt(DRAW_INFO_COUNTER, c + 1).commit();
            return true;
        }
        return false;
    }

    public static int increaseDownloadCounter(Context context) {
        // Returns the new count; apply writes to disk later, but the in-memory value updates at
        // once, so back-to-back calls still count correctly.
        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        int counter = prefs.getInt(POST_DOWNLOAD_COUNTER, 0) + 1;
        prefs.edit().putInt(POST_DOWNLOAD_COUNTER, counter).apply();
        return counter;
    }

    /**
     * Returns the show-original duration at most once per process and on at most showOriginalTimes
     * launches overall. Each successful call bumps the stored counter, and every path sets the
     * process latch. Example: seconds 3 and times 2 give 3 on the first call of the first two
     * launches and 0 on every other call.
     */
    public static int getSimilarShowOriginalsSeconds(Context context) {
        if (!sSimilarOriginalsShowed) {
            Similar similar = Settings.get(context).similar;
            if (similar != null && similar.showOriginalSeconds > 0 && similar.showOriginalTimes > 0) {
                SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                if (prefs != null) {
                    int counter = prefs.getInt(SIMILAR_SHOW_ORIGINAL_COUNTER, 0);
                    if (similar.showOriginalTimes > counter) {
                        sSimilarOriginalsShowed = true;
                        prefs.edit().putInt(SIMILAR_SHOW_ORIGINAL_COUNTER, counter + 1).apply();
                        return similar.showOriginalSeconds;
                    }
                }
            }
        }
        sSimilarOriginalsShowed = true;
        return 0;
    }

    public static boolean isAllowProfile(Context context) {
        return isAllowProfile(get(context));
    }

    public static boolean isAllowProfile(Settings settings) {
        // Accepts a null settings object and treats it as not allowed.
        return settings != null && 1 == settings.allowProfileNew;
    }

    public static boolean isShowNewProfile(Context context) {
        return Settings.get(context).showNewProfile == 1;
    }

    public static boolean isProfileThemeSupported(Context context) {
        return 1 == Settings.get(context).profileThemeSupport;
    }

    public static boolean isShowGoogleRateUsDialog(Context context) {
        return Settings.get(context).nativeRateUsAlert == 1;
    }

    public static boolean isShowRateUsAlert(Context context) {
        return Settings.get(context).rateUsAlert == 1;
    }

    public static Alert getAlert(Context context, String key) {
        Map<String, Alert> alerts = Settings.get(context).alerts;
        return !UtilsCommon.isEmptyMap(alerts) ? alerts.get(key) : null;
    }

    public static boolean isProComboRepostFeed(Context context) {
        return Settings.get(context).proComboListType == 1;
    }

    public static int getProcessingResultSizeGif(Context context, int defValue) {
        // Sizes of 100 or less are ignored. Example: 80 returns defValue, while 480 returns 480.
        Processing processing = Settings.get(context).processing;
        if (processing != null) {
            int gifSize = processing.resultSizeGif;
            return gifSize > 100 ? gifSize : defValue;
        }
        return defValue;
    }

    public static boolean isCameraPhotoChooser(Context context, TemplateModel templateModel) {
        // Only single-photo templates can open the camera. Compositions whose steps need more
        // photos are excluded, and neuro portraits follow their own section. Templates merely
        // flagged as neuro portrait use the "neuro_portrait" chooser entry, which must be "camera"
        // on a device that has a camera.
        if (templateModel == null) return false;

        if (templateModel.maxPhotos <= 1) {
            if (templateModel instanceof CompositionModel) {
                if (((CompositionModel) templateModel).getMaxStepPhotos() > 1) {
                    return false;
                }
            }

            if (NeuroPortraitHelper.isNeuroPortrait(templateModel)) {
                return isNeuroPortraitCamera(context, false);
            }

            Map<String, PhotoChooserItem> chooser = Settings.get(context).photoChooser;
            if (templateModel.flags.neuroPortrait && !UtilsCommon.isEmptyMap(chooser)) {
                PhotoChooserItem photo = chooser.get("neuro_portrait");
                return photo != null
                        && "camera".equals(photo.show)
                        && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
            }
        }
        return false;
    }

    public static boolean isPostprocessingFacedetectOriginalPhoto(Context context) {
        return 1 == Settings.get(context).postprocessingFacedetectOriginalPhoto;
    }

    public static boolean kbdHasColorCorrectionTemplate(Context context) {
        // colorCorrection holds a template id, so any positive value means a color correction
        // template exists.
        return Settings.get(context).colorCorrection > 0;
    }

    @Nullable
    public static TemplateModel kbdGetColorCorrectionTemplate(Context context) {
        Settings settings = Settings.get(context);
        int id = settings.colorCorrection;
        // Builds a stub template whose id and name are both that number. Example: 42 becomes
        // StubModel(42, "42").
        return id > 0 ? new StubModel(id, Integer.toString(id)) : null;
    }

    public static KbdRecommended kbdGetRecommended(Context context) {
        return get(context).recommended;
    }

    public static boolean isPhotoChooserShowCelebCaption(Context context) {
        return get(context).photoChooserShowCelebCaption == 1;
    }

    public static boolean isShowCategoriesInSideNavigation(Context context) {
        return get(context).showCategoriesInSideNavigation == 1;
    }

    public static boolean isShowTagsInFeeds(Context context) {
        // These tag and comment flags test != 0, so their default of 1 keeps them on when the key
        // is absent.
        return get(context).showTagsInFeeds != 0;
    }

    public static boolean isShowTagsOnComboPage(Context context) {
        return get(context).showTagsOnComboPage != 0;
    }

    public static boolean isShowTagsOnShare(Context context) {
        return get(context).showTagsOnShare != 0;
    }

    public static boolean isAllowComments(Context context) {
        return get(context).allowComments != 0;
    }

    public static boolean isAllowCompositionCreate(Context context, ProcessingResultEvent.Kind kind) {
        // Creation needs allowCompositionCreate == 1, and video results also need
        // allowCompositionCreateMp4 == 1.
        return 1 == get(context).allowCompositionCreate &&
                (kind != ProcessingResultEvent.Kind.VIDEO || 1 == get(context).allowCompositionCreateMp4);
    }

    public static boolean isAllowAddText(Context context) {
        return get(context).allowAddText == 1;
    }

    public static boolean isAllowCompositionCreate(Context context) {
        return 1 == get(context).allowCompositionCreate;
    }

    public static boolean isEmolfiTutorialNew(Context context) {
        // New tutorial unless tutorialType is exactly 1, so an absent value means the new one.
        return get(context).tutorialType != 1;
    }

    public static boolean withOriginalTemplateStyle(Context context) {
        return 1 == get(context).templateStyle;
    }

    public static boolean needHandleBackOnRootScreen(Context context) {
        return 1 == get(context).handleBackOnRootScreen;
    }

    public static boolean isShowSendLogsToSupportDialog(Context context) {
        EmailToSupport emailToSupport = Settings.get(context).emailToSupport;
        return emailToSupport != null && emailToSupport.showSendLogsDialog == 1;
    }

    @Nullable
    public static CustomShare getCustomShare(Context context, ArrayList<CompositionStep> steps, ImageSearchAPI.Celebrity celebrity) {
        // A valid celebrity with a configured celebShare takes priority. Otherwise customShare
        // applies when any step's effect id is in its effects list, and null is returned for empty
        // steps or a missing list.
        Settings settings = Settings.get(context);
        if (ImageSearchAPI.Celebrity.isValid(celebrity) && settings.celebShare != null) {
            return settings.celebShare;
        }

        CustomShare customShare = settings.customShare;
        if (UtilsCommon.isEmptyCollection(steps) || customShare == null || UtilsCommon.isEmptyIntArray(customShare.effects))
            return null;

        HashSet<Integer> ids = new HashSet<>(steps.size());
        for (CompositionStep step : steps) ids.add((int) step.id);
        for (int effectId : customShare.effects) {
            if (ids.contains(effectId)) return customShare;
        }

        return null;
    }

    public static int getNetworkTracesDelaySec(Context context) {
        NetworkTraces traces = Settings.get(context).networkTraces;
        // 0 when the section is absent.
        return traces != null ? traces.delaySec : 0;
    }

    public static String[] getNetworkTracesUrls(Context context) {
        NetworkTraces traces = Settings.get(context).networkTraces;
        // Returns the trace URLs only when Rules.match accepts the configured rules for this
        // device; otherwise null.
        if (traces == null || UtilsCommon.isEmptyArray(traces.urls)) return null;
        return com.velvador.photostudio.models.Rules.match(context, traces.rules) ? traces.urls : null;
    }

    public static boolean isShowConstructorOnResult(Context context, TemplateModel model, ProcessingResultEvent event) {
        // Requires composition to be enabled, no step that disables the constructor or contains
        // web processing, a template that is not a neuro portrait, and at least one of the new
        // constructor UIs turned on.
        if (!isCompositionEnabled(context, event)) {
            return false;
        }

        boolean containsNotDisabledConstructor = true;
        for (CompositionStep step : event.steps) {
            if (step.flags.disableConstructor || step.containsWebProcessing()) {
                containsNotDisabledConstructor = false;
                break;
            }
        }

        if (!containsNotDisabledConstructor ||
                NeuroPortraitHelper.isNeuroPortrait(model)) {
            return false;
        }

        return isShowConstructorNewUiFeed(context) || isShowConstructorNewUiProfile(context);
    }

    public static boolean isShowConstructorNewUiFeed(Context context) {
        Construct construct = Settings.get(context).construct;
        // Both UI checks also require non-empty constructor tabs, so turning a flag on without
        // tabs still hides the constructor.
        return construct != null && construct.showNewUiFeed != 0 && !UtilsCommon.isEmptyArray(construct.constructFiltersTabs);
    }

    public static boolean isShowConstructorNewUiProfile(Context context) {
        Construct construct = Settings.get(context).construct;
        return construct != null && construct.showNewUiProfile != 0 && !UtilsCommon.isEmptyArray(construct.constructFiltersTabs);
    }

    public static int getConstructorMaxStepsCount(Context context) {
        Construct construct = Settings.get(context).construct;
        // -1 when the section is absent; isCorrectCompositionStepsCount treats any value <= 0 as
        // unlimited.
        return construct != null ? construct.maxStepsCount : -1;
    }

    public static boolean isShowCreateCompositionOnShare(Context context, TemplateModel model, ProcessingResultEvent event) {
        // Excludes neuro portraits and doll templates even when composition creation is allowed.
        return isCompositionEnabled(context, event) &&
                !NeuroPortraitHelper.isNeuroPortrait(model) && !DollActivity.isDollTemplate(model);
    }

    public static boolean isCorrectCompositionStepsCount(Context context, ProcessingResultEvent event) {
        int maxStepsCount = Settings.getConstructorMaxStepsCount(context);
        // Example: a max of 5 with 6 steps gives false, and a max of 0 accepts any count.
        return maxStepsCount <= 0 || event.steps.size() <= maxStepsCount;
    }

    public static boolean isCorrectCompositionStepPhotosCount(ProcessingResultEvent event) {
        // Fixed cap of 3 photos for the largest step. Example: steps needing 1 and 4 photos give
        // false.
        int maxStepPhotos = 0;
        for (CompositionStep step : event.steps) {
            maxStepPhotos = Math.max(maxStepPhotos, step.maxPhotos);
        }
        return maxStepPhotos <= 3;
    }

    public static boolean isCorrectCompositionPostprocessPhotosCount(ProcessingResultEvent event) {
        // Fixed cap of 8 pending contents for postprocessing in a composition.
        return event.countPendingContents() <= 8;
    }

    public static boolean isCompositionEnabled(Context context, ProcessingResultEvent event) {
        // An event without steps never allows composition, whatever the config says.
        return isAllowCompositionCreate(context, event.kind) && !UtilsCommon.isEmptyCollection(event.steps);
    }

    public static boolean isUnlockScreenshot(Context context) {
        return Settings.get(context).unlockScreenshot == 1;
    }

    public static boolean photoChooserWebEnable(Context context) {
        return 1 == Settings.get(context).photoChooserWebEnable;
    }

    public static boolean isHideWatermark(Context context) {
        return 1 == Settings.get(context).hideWatermark;
    }

    public static boolean isAppOpenAdEnabled(Context context) {
        // The boxed enable value must be present and equal 1; a missing ads section, which is the
        // case for pro users, gives false.
        Ads adsSettings = getAdsSettings(context);
        if (adsSettings != null &&
                adsSettings.appOpenAd != null &&
                adsSettings.appOpenAd.enable != null) {
            return adsSettings.appOpenAd.enable == 1;
        }
        return false;
    }

    public static String getAppOpenAdUnitId(Context context) {
        Ads adsSettings = getAdsSettings(context);
        if (adsSettings != null && adsSettings.appOpenAd != null) {
            return adsSettings.appOpenAd.adMobId;
        }
        return null;
    }

    public static boolean getAppExitEnabled(Context context) {
        // Enabled exactly when getAppExitAdUnitId yields a non-empty id.
        String appExitAdId = getAppExitAdUnitId(getAdsSettings(context));
        return !TextUtils.isEmpty(appExitAdId);
    }

    public static String getAppExitAdUnitId(Ads ads) {
        // The id is returned only when appExitAd.enable is 1; otherwise null, even if an id is
        // configured.
        String appExitAdId = null;
        if (ads != null) {
            Ads.AppExitAd appExitAd = ads.appExitAd;
            if (appExitAd != null && appExitAd.enable == 1) {
                appExitAdId = appExitAd.adMobId;
            }
        }
        return appExitAdId;
    }

    public static long getConfigMaxAgeMillis(Context context) {
        // Trial users keep the 300-second default unless configMaxAgeTrial is set to 0 or more.
        // Everyone else uses configMaxAge as-is, which is 0 when the key is absent. Example: trial
        // with null gives 300000 ms, and a non-trial user with 3600 gives 3600000 ms.
        Settings settings = get(context);
        long seconds = TimeUnit.MINUTES.toSeconds(5);
        if (SubscriptionState.isTrial(context)) {
            if (settings.configMaxAgeTrial != null && settings.configMaxAgeTrial >= 0) {
                seconds = settings.configMaxAgeTrial;
            }
        } else {
            seconds = settings.configMaxAge;
        }
        return TimeUnit.SECONDS.toMillis(seconds);
    }

    public static Long getAppOpenRepeatAfterTimeMillis(Context context) {
        // Null means the app-open ad has no repeat interval, which callers can tell apart from 0.
        // Example: 30 minutes gives 1800000 ms.
        Ads adsSettings = getAdsSettings(context);
        if (adsSettings != null &&
                adsSettings.appOpenAd != null &&
                adsSettings.appOpenAd.repeatAfterMin != null) {
            return TimeUnit.MINUTES.toMillis(adsSettings.appOpenAd.repeatAfterMin);
        }
        return null;
    }

    public static Ads getAdsSettings(Context context) {
        // Pro users get null, so every ad accessor built on this method turns off for them;
        // everyone else reads the adsPro section.
        final Settings settings = get(context);
        return UtilsCommon.isPro(context) ? null : settings.adsPro;
    }

    public static long getAdsAfterShownCacheTimeMillis(Context context) {
        // cacheTime is in seconds; the field defaults to -1, so a section without the key gives
        // -1000, while a missing section gives -1. Example: 30 gives 30000 ms.
        return getAdsSettings(context) == null ?
                -1 : getAdsSettings(context).cacheTime * 1000L;
    }

    public static String getSmartBannerId(Context context, String place) {
        // A null place returns null before any lookup; places are the SmartBannerPlace keys.
        if (place == null) return null;
        Ads adSettings = getAdsSettings(context);
        if (adSettings != null && adSettings.smartBanner != null) {
            Ads.SmartBannerItem smartBannerItem = adSettings.smartBanner.get(place);
            if (smartBannerItem != null) {
                return smartBannerItem.adsId;
            }
        }
        return null;
    }

    public static long getWebviewAdReserveGoToResultMillis(Context context) {
        // Seconds to milliseconds; the -1 field default becomes -1000 when the key is absent.
        Ads adsSettings = getAdsSettings(context);
        return adsSettings == null ?
                -1 : adsSettings.webviewAdReserveGoToResultSec * 1000L;
    }

    /**
     * Resolves ids in the parsed config into objects, in place on conf.settings. It corrects the
     * postprocessing and constructor tabs against known effects, links neuro portrait styles and
     * layouts, prunes doll styles that reference unknown combos, and wires the sticker settings.
     * Without settings, or without effects, nothing is touched.
     */
    public static void prepare(Context context, Config conf) {
        final Settings settings = conf.settings;
        if (settings == null) return;
        if (!UtilsCommon.isEmptyCollection(conf.effects)) {

            SparseArray<Effect> effectSparseArray = new SparseArray<>(conf.effects.size());
            for (Effect e : conf.effects) {
                // Indexed by id for constant-time lookups; a duplicate id keeps the later effect.
                effectSparseArray.put(e.id, e);
            }
            final SparseArray<CompositionAPI.Doc> docSparseArray;

            final ArrayList<CompositionAPI.Doc> combos = conf.combos;
            // An empty array is built even without combos, so the lookups below return null
            // instead of failing.
            if (UtilsCommon.isEmptyCollection(combos)) {
                docSparseArray = new SparseArray<>();
            } else {
                docSparseArray = new SparseArray<>(combos.size());
            }
            if (!UtilsCommon.isEmptyCollection(combos)) for (CompositionAPI.Doc d : combos) {
                // Combo ids are narrowed to int to serve as SparseArray keys.
                docSparseArray.put((int) d.id, d);
            }

            if (settings.postprocessing != null) {
                settings.postprocessing.processingFiltersTabs = PostprocessingTab.correctPostprocessingTabs(context, settings.postprocessing.processingFiltersTabs, effectSparseArray);
                settings.postprocessing.processingGifTabs = PostprocessingTab.correctPostprocessingTabs(context, settings.postprocessing.processingGifTabs, effectSparseArray);
            }

            if (settings.construct != null && settings.construct.constructFiltersTabs != null) {
                settings.construct.constructFiltersTabs = PostprocessingTab.correctPostprocessingTabs(context, settings.construct.constructFiltersTabs, effectSparseArray);
            }

            if (settings.neuroPortrait != null && !UtilsCommon.isEmptyArray(settings.neuroPortrait.styles)) {
                for (NeuroPortrait.Style s : settings.neuroPortrait.styles) {
                    // Ids that do not resolve stay null; getNeuroStyles and
                    // getNeuroFirstStyleEffect then ignore those styles.
                    s.mEffect = effectSparseArray.get(s.effectId);
                    s.mCropEffect = effectSparseArray.get(s.cropEffectId);
                    s.mCombo = docSparseArray.get(s.comboId);
                }

                NeuroLayout.fillCombos(settings.neuroPortrait.layout, docSparseArray);

                if (!UtilsCommon.isEmptyMap(settings.neuroPortrait.customLayout)) {
                    for (String key : settings.neuroPortrait.customLayout.keySet()) {
                        NeuroLayout[] layouts = settings.neuroPortrait.customLayout.get(key);
                        NeuroLayout.fillCombos(layouts, docSparseArray);
                    }
                }
            }

            // Pruning rules: a style goes if it is null or lacks variants or layouts. A variant
            // goes if any of its three combos is unknown or uses an unknown template effect. A
            // layout goes if its result combo is unknown or its type is not 1. A style is removed
            // afterwards if either list ends up empty, so kept styles always have at least one
            // variant, which getVariant relies on.
            if (!UtilsCommon.isEmptyMap(settings.doll)) {
                for (ArrayList<Doll.Style> styles : settings.doll.values()) {
                    if (UtilsCommon.isEmptyCollection(styles)) continue;
                    // Explicit iterators allow removal while walking the lists without a
                    // concurrent modification error.
                    Iterator<Doll.Style> styleIterator = styles.iterator();
                    while (styleIterator.hasNext()) {
                        Doll.Style style = styleIterator.next();
                        if (style == null || UtilsCommon.isEmptyCollection(style.variants) || UtilsCommon.isEmptyCollection(style.layouts)) {
                            styleIterator.remove();
                            continue;
                        }

                        Iterator<Doll.StyleVariant> variantIterator = style.variants.iterator();
                        while (variantIterator.hasNext()) {
                            Doll.StyleVariant variant = variantIterator.next();
                            // every combo of the variant is registered, even after one is missing
                            boolean removeVariant =
                                    !Doll.addComboToMap(variant.resultComboId, docSparseArray, effectSparseArray, settings.innerDollComboMap) |
                                    !Doll.addComboToMap(variant.previewComboId, docSparseArray, effectSparseArray, settings.innerDollComboMap) |
                                    !Doll.addComboToMap(variant.cropComboId, docSparseArray, effectSparseArray, settings.innerDollComboMap);
                            if (removeVariant) {
                                variantIterator.remove();
                            }
                        }

                        Iterator<Doll.Layout> layoutIterator = style.layouts.iterator();
                        while (layoutIterator.hasNext()) {
                            Doll.Layout layout = layoutIterator.next();
                            // Here the combo is checked first and short-circuits, so an invalid
                            // layout still registers its combo when the combo itself is valid.
                            // Example: a layout of type 2 with a known combo adds the combo to the
                            // map and is then removed.
                            boolean removeLayout =
                                    !Doll.addComboToMap(layout.resultComboId, docSparseArray, effectSparseArray, settings.innerDollComboMap) ||
                                    !layout.isValid();
                            if (removeLayout) {
                                layoutIterator.remove();
                            }
                        }

                        if (UtilsCommon.isEmptyCollection(style.variants) || UtilsCommon.isEmptyCollection(style.layouts)) {
                            styleIterator.remove();
                        }
                    }
                }
            }

            // Copies the classifier settings into the sticker config's internal fields; the
            // preprocessing combo is attached only when its id is positive and found among the
            // combos.
            if (settings.stickers != null && settings.stickers.waStickers != null) {
                settings.stickers.waStickers.internalClassifierTemplateId = settings.stickers.classifierTemplateId;
                settings.stickers.waStickers.internalClassifierNonStrict = settings.stickers.classifierNonStrict;
                if (settings.stickers.preprocessingComboId > 0
                        && docSparseArray.get(settings.stickers.preprocessingComboId) != null) {
                    settings.stickers.waStickers.internalPreCombo
                            = docSparseArray.get(settings.stickers.preprocessingComboId);
                }
            }
        }
    }

    public static long getWebTabExpirationTime(Context context) {
        final Web web = get(context).web;
        // Minutes, with non-positive values falling back to 20. Example: 0 gives 20 minutes, or
        // 1200000 ms.
        int time = web != null && web.expiration > 0 ?
                web.expiration : Web.DEFAULT_EXPIRATION_MIN;

        return TimeUnit.MINUTES.toMillis(time);
    }

    public static boolean isBlockedVersionCode(Context context) {
        final AppUpdate appUpdate = get(context).appUpdate;
        // Delegates to AppUpdate, which matches the configured ranges against a fixed version
        // number.
        return appUpdate != null && appUpdate.isBlockedVersionCode();
    }

    public static boolean isCheckUpdateRequired(Context context) {
        final AppUpdate appUpdate = get(context).appUpdate;
        return appUpdate != null && appUpdate.isCheckUpdateRequired();
    }

    /**
     * Listed attempt numbers always show; past the largest listed number every even attempt shows,
     * and unlisted attempts up to it do not. Example: [1, 3, 4] shows on 1, 3, 4 and 6 but not on
     * 2 or 5.
     */
    public static boolean showInterstitial(Context context, int attempt) {
        final Settings settings = get(context);
        if (UtilsCommon.isEmptyIntArray(settings.reworkInterstitialFreq)) {
            // every second by default
            return attempt % 2 == 0;
        } else {
            int max = 0;
            for (int n : settings.reworkInterstitialFreq) {
                if (n == attempt) return true;
                max = Math.max(max, n);
            }

            return attempt > max && attempt % 2 == 0;
        }
    }

    public static boolean isShowPostdownloadInterstitial(Context context, int downloadCounter) {
        final Settings settings = get(context);
        return false;
    }

    public static boolean isShowPostdownloadGoProBanner(Context context, int downloadCounter) {
        final Settings settings = get(context);
        return false;
    }

    //
    // Resubscribe

    public static boolean isShowResubscribe(Context context, @ResubscribeType int type) {
        // Needs the matching resubscribe type, configured texts and a cancelled trial.
        Settings settings = get(context);
        return settings.resubscribeType == type
                && settings.resubscribeTexts != null
                && SubscriptionState.isCancelledTrial(context);
    }

    public static boolean isShowResubscribePostdownload(Context context, int downloadsCount) {
        // A counter of 0 disables this and avoids a division by zero; otherwise every counter-th
        // download qualifies. Example: counter 3 shows on downloads 3, 6 and 9.
        int counter = get(context).resubscribePostdownloadCounter;
        return isShowResubscribe(context, ResubscribeType.POSTDOWNLOAD)
                && counter != 0 && downloadsCount % counter == 0;
    }

    public static ResubscribeTexts getResubscribeTexts(Context context) {
        Settings settings = get(context);
        // Returns the texts for the current locale, or null without the section; the texts are not
        // checked with isValid here.
        return settings.resubscribeTexts != null ?
                settings.resubscribeTexts.getLocalized(context) : null;
    }

    public static GDPR.CustomTexts getGdprCustomTexts(Context context) {
        // Null when the gdpr section or its texts are missing.
        GDPR gdpr = get(context).gdpr;
        return gdpr != null && gdpr.customTexts != null ?
                gdpr.customTexts.getLocalized(context) : null;
    }

    public static boolean isGdprSkip(Context context) {
        GDPR gdpr = get(context).gdpr;
        // Skips GDPR only when skip is exactly 1.
        return gdpr != null && 1 == gdpr.skip;
    }

    public static boolean isGdprCustomLaunchType(Context context) {
        GDPR gdpr = get(context).gdpr;
        return gdpr != null && 1 == gdpr.atLaunchType;
    }

    public static boolean isShowFeedTopBanner(Context context) {
        return getFeedTopBannerLinkModel(context) != null;
    }

    @Nullable
    public static LinkModel getFeedTopBannerLinkModel(Context context) {
        Settings settings = get(context);
        return null;
    }

    @Nullable
    public static String getFeedTopBannerUrl(Context context) {
        // Returns the banner's preview for this context, or null when no top banner is configured.
        Settings settings = get(context);
        return settings.feedTopBanner != null ? settings.feedTopBanner.getPreview(context) : null;
    }

    //
    // Keyboard
    public static class KbdRecommended {
        /**
         * Keyboard recommendation limits, returned unchanged by kbdGetRecommended.
         */
        public int showPro;
        public int linesMax;
        public int stickersMax;
    }

    public static class Keyboard {
        public int showInSideNavigation;
    }

    public static class EmailToSupport {
        public int showSendLogsDialog;
    }

    public static class Stickers {
        /**
         * The remaining fields are copied into this object's internal fields by prepare.
         */
        public WAConfig waStickers;
        public String classifierTemplateId;
        public int classifierNonStrict;
        public int preprocessingComboId;
        public int showInSidebar;
    }

    public static class UnitedNations {
        public int enable;
    }

    public static class Iws {
        public List<String> forcingDefaultTab;
        public Map<String, LocalizedString> titles;
        public Map<String, Badge> badges;
    }

    public static class History {
        public int showInProfile;
        public int limit;
    }

    public static class Watermark {
        /**
         * Either URL alone is enough to make a watermark valid.
         */
        public String url;
        public String tintedUrl;
        public String gravity;
        public SizeF size;
        public PointF margin;
        public PointF blurPadding;
        /**
         * Starts at 1, unlike the other int fields here.
         */
        public int blur = 1;
        public int noCropSquare;

        @Nullable
        public static Watermark getDefault() {
            final String url = null;
            final String tintedUrl = null;

            if (TextUtils.isEmpty(url) && TextUtils.isEmpty(tintedUrl)) {
                return null;
            }

            Watermark w = new Watermark();
            w.url = url;
            w.tintedUrl = tintedUrl;
            w.gravity = "right-bottom";
            w.size = null;
            w.margin = null;
            w.blurPadding = null;
            return w;
        }

        public boolean isValid() {
            return !TextUtils.isEmpty(url) || !TextUtils.isEmpty(tintedUrl);
        }
    }

    public static class Similar {
        public int showOriginalSeconds;
        public int showOriginalTimes;
    }

    public static class ForceDefaultTab {
        public int id;
        public Rules rules;

        public static class Rules {
            public int sessionIdxGte;
            public ArrayList<String> installed;
        }

        /**
         * Matches only when rules exist, the session index is at least sessionIdxGte, and at least
         * one listed package is enabled. The first match in a process sends one analytics event
         * that names the tab, the index of the triggering package and the session. Example:
         * sessionIdxGte 3 in session 2 gives false.
         */
        public boolean match(Context context) {
            if (rules == null) return false;

            final int sessionIdx = AnalyticsEvent.getSessionIdx(context);
            if (sessionIdx < rules.sessionIdxGte) {
                return false;
            }

            if (UtilsCommon.isEmptyCollection(rules.installed)) return false;

            for (int i = 0; i < rules.installed.size(); i++) {
                if (Utils.isPackageEnabled(rules.installed.get(i), context)) {
                    if (!sEventSent) {
                        sEventSent = true;
                        VMAnalyticManager manager = AnalyticsWrapper.getAnalyticManager(context);
                        EventParams.Builder builder = EventParams.builder();
                        builder.add("default_tab", Integer.toString(id));
                        builder.add("app_triggered_index", Integer.toString(i));
                        builder.add("session_idx", Integer.toString(sessionIdx));
                        manager.sendEvent("force_default_tab", builder.getParams(), false);
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * Process-wide, so the force_default_tab event goes out once even though getDefaultTab may
         * call match many times.
         */
        private static boolean sEventSent;
    }

    public static class Feed {
        public FeedItem start;
        public FeedItem best;
        public FeedItem trending;
        public RecentItem recent;

        public static class RecentItem extends FeedItem {
            /**
             * Read with UtilsCommon.toBoolean in isFeedRecentExist to hide the recent feed.
             */
            public int hide;
        }

        public static class FeedItem {
            public String url;
        }
    }

    public static class Processing {
        public int resultSizeGif;
    }

    public static class Construct {
        public int maxStepsCount;
        public PostprocessingTab[] constructFiltersTabs;
        public int showNewUiFeed;
        public int showNewUiProfile;
    }

    public static class Timeouts {
        public Map<String, Timeout> config;

        public static class Timeout {
            public int head;
            public int get;

            public Timeout(int head, int get) {
                this.head = head;
                this.get = get;
            }

            public Timeout() {
            }

            public int getTimeoutForDefaultUpdate() {
                // A default update gets twice the get timeout. Example: get 10000 gives 20000.
                return get * 2;
            }

            public boolean isCorrect() {
                // Both parts must be positive; getConfigTimeouts drops country entries that fail
                // this.
                return head > 0 && get > 0;
            }

            @Override
            public String toString() {
                return "Timeout{" +
                        "head=" + head +
                        ", get=" + get +
                        '}';
            }
        }
    }

    /**
     * A per-instance cache of the last computed timeouts and the country they were computed for;
     * set creates a new instance, so the cache starts empty after a config swap.
     */
    private Timeouts.Timeout mConfigTimeouts;
    private String mGeoIp;

    /**
     * Config keys are comma-separated lists of "low", "default" or country codes, compared
     * lowercased against the best country. A pro user with a valid "low" entry uses it, raised
     * field by field to the country entry if one exists. Otherwise the "default" entry applies
     * when there is no country entry, and otherwise the country entry is used. Values are seconds.
     * Example: pro user, low {2, 4}, country {3, 3} gives 3000 and 4000 ms.
     */
    public static Timeouts.Timeout getConfigTimeouts(Context context) {
        Settings settings = get(context);
        final String geoIp = AnalyticsDeviceInfo.getBestCountry(context).toLowerCase(Locale.US);
        if (geoIp.equals(settings.mGeoIp) && settings.mConfigTimeouts != null) {
            return settings.mConfigTimeouts;
        }

        Timeouts timeouts = settings.timeouts;
        Timeouts.Timeout def = null;
        Timeouts.Timeout proAndLow = null;
        Timeouts.Timeout testTimeout = null;
        if (timeouts != null && !UtilsCommon.isEmptyMap(timeouts.config)) {
            // Iteration follows HashMap order, so when two keys name the same token the later one
            // visited overwrites the earlier.
            for (String key : timeouts.config.keySet()) {
                if (TextUtils.isEmpty(key)) continue;
                String[] ar;
                if (key.indexOf(',') >= 0) {
                    ar = key.split(",");
                } else {
                    ar = new String[]{key};
                }
                if (!UtilsCommon.isEmptyArray(ar)) {
                    for (String k : ar) {
                        if (k == null) continue;
                        k = k.trim();
                        if (TextUtils.isEmpty(k)) continue;
                        k = k.toLowerCase(Locale.US);
                        switch (k) {
                            case "low":
                                def = timeouts.config.get(key);
                                break;
                            case "default":
                                proAndLow = timeouts.config.get(key);
                                break;
                            default:
                                if (k.equals(geoIp)) {
                                    testTimeout = timeouts.config.get(key);
                                    // A country entry that fails isCorrect is discarded here, so a
                                    // non-pro user can still fall back to a valid "default" entry.
                                    if (testTimeout != null && !testTimeout.isCorrect()) {
                                        testTimeout = null;
                                    }
                                }
                                break;
                        }
                    }
                }
            }

            if (UtilsCommon.isPro(context) && def != null && def.isCorrect()) {
                if (testTimeout != null) {
                    def = new Timeouts.Timeout(Math.max(testTimeout.head, def.head), Math.max(testTimeout.get, def.get));
                }
            } else if (testTimeout == null && proAndLow != null && proAndLow.isCorrect()) {
                def = proAndLow;
            } else {
                def = testTimeout;
            }
        }

        final Timeouts.Timeout result;
        if (def == null) {
            // With nothing usable the fixed 5000 and 10000 ms are returned and not cached, so each
            // call recomputes them.
            result = new Timeouts.Timeout(5000, 10000);
        } else {
            // Seconds to milliseconds; the result and the country it belongs to are cached
            // together, so a change of country recomputes.
            result = new Timeouts.Timeout((int) TimeUnit.SECONDS.toMillis(def.head), (int) TimeUnit.SECONDS.toMillis(def.get));
            settings.mGeoIp = geoIp;
            settings.mConfigTimeouts = result;
        }

        return result;
    }

    public static class AppUpdate {
        public int[][] checkVersions;
        public int[][] blockVersions;

        public boolean isBlockedVersionCode() {
            return checkVersionCodeMatch(blockVersions, "Block");
        }

        public boolean isCheckUpdateRequired() {
            return checkVersionCodeMatch(checkVersions, "Check");
        }

        /**
         * Each row is either a single code or an inclusive [from, to] range compared against the
         * constant 8051; empty rows and rows longer than 2 are skipped. Example: [[8000, 8100]] or
         * [[8051]] match, [[8052, 9000]] does not. The first match is logged as a warning with the
         * list's type.
         */
        private static boolean checkVersionCodeMatch(int[][] lengths, String type) {
            if (UtilsCommon.isEmptyArray(lengths)) return false;
            for (int[] arr : lengths) {
                if (UtilsCommon.isEmptyIntArray(arr) || arr.length > 2) continue;
                if (arr.length == 2) {
                    int from = arr[0];
                    int to = arr[1];
                    if (8051 >= from && 8051 <= to) {
                        Log.w(TAG, type + " match range: [" + from + "-" + to + "]");
                        return true;
                    }
                } else if (8051 == arr[0]) {
                    Log.w(TAG, type + " match VersionCode: 8051");
                    return true;
                }
            }
            return false;
        }
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            // Source-only string constants that limit the place argument of getSmartBannerId to
            // known keys of the smart banner map.
            SmartBannerPlace.MAIN,
            SmartBannerPlace.RESULT,
            SmartBannerPlace.SHARE,
            SmartBannerPlace.CATEGORIES
    })
    public @interface SmartBannerPlace {
        String MAIN = "main",
                RESULT = "result",
                SHARE = "share",
                CATEGORIES = "categories";
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({
            // Keys for the goPro map that getProAction is annotated to return actions for.
            ProActionFor.PRO_COMBO,
            ProActionFor.NEURO_PORTRAITS
    })
    public @interface ProActionFor {
        String PRO_COMBO = "pro_combo";
        String NEURO_PORTRAITS = "neuro_portraits";
    }

    /**
     * Values compared against resubscribeType in isShowResubscribe.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ResubscribeType.COLD_START, ResubscribeType.POSTDOWNLOAD})
    public @interface ResubscribeType {
        int COLD_START = 1;
        int POSTDOWNLOAD = 2;
    }

    /**
     * Keys into the goProDummy map for getGoProDummy.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({GoProDummyType.EFFECT,
            GoProDummyType.SMART,
            GoProDummyType.CATEGORY,
            GoProDummyType.H_SCROLL})
    public @interface GoProDummyType {
        String EFFECT = "effect";
        String SMART = "smart";
        String CATEGORY = "category";
        String H_SCROLL = "h_scroll";
    }

    public static class NeuroPortrait {
        public String[][] asp;
        public String photoChooser;
        public String styleRetry;
        public float freeRangeLimit;
        public int editMaskEnable;
        public Style[] styles;
        public NeuroLayout[] layout;
        public Camera camera;
        /**
         * Keyed by the name each style gives in its customLayout field, as used by
         * getNeuroLayouts.
         */
        public Map<String, NeuroLayout[]> customLayout;

        public static class Style {
            public int effectId;
            public int comboId;
            public String customLayout;
            public int cropEffectId;

            /**
             * Not part of the config; filled by prepare from effectId, comboId and cropEffectId,
             * and null when an id is unknown.
             */
            public Effect mEffect;
            public CompositionAPI.Doc mCombo;
            public Effect mCropEffect;
        }

        public static class Camera {
            public String overlay;
        }
    }

    public static class Login {
        public Providers providers;

        public static class Providers {
            public int google = 1;
            public int facebook = 1;

            /**
             * The argument is a provider's flag value. A value of 1 enables that provider, and
             * when both flags are 0 every provider counts as enabled. Example: google 0 and
             * facebook 0 make isEnable(0) true.
             */
            public boolean isEnable(int provider) {
                return provider == 1 || google == 0 && facebook == 0;
            }
        }
    }

    public static class PhotoChooserItem {
        public String show;
        public NeuroCameraTutorial[] cameraTutorial;

        public static class NeuroCameraTutorial {
            public LocalizedString text;
            public LocalizedString textLeft;
            public LocalizedString textRight;
            public String imageLeftUrl;
            public String imageRightUrl;
            public float durationSec;
        }
    }

    public static class GoProOnLaunchBanner {
        public Users users;

        public static class Users {
            /**
             * The JSON key is the Java keyword "new", so the field needs a different name.
             */
            @SerializedName("new")
            public int newUser;
            public int returning;
            public String campaign;
            public int repeatAfterMin;

            /**
             * A set of lowercase characters; isOnLaunchWebProBanner accepts a device whose id
             * starts with one of them.
             */
            public String newAndroidIdFilter;

            @Override
            public String toString() {
                return "Users{" +
                        "new=" + newUser +
                        ", returning=" + returning +
                        ", campaign=\"" + campaign + "\"" +
                        ", repeatAfterMin=" + repeatAfterMin +
                        "}";
            }
        }
    }

    public static class GoProBanner {
        public String url;
        public int timeout;
        public String[] order;
        public List<String> ignoreBack;
        public Map<String, PlacementsParams> params;
        public Buttons buttonsHide;

        public static class PlacementsParams {
            public Map<String, String> installed;
        }

        public static class Buttons {
            public int toolbar;
            public int side;
        }
    }

    public static class GoProDummyPair {
        public GoProDummy variant;
        public GoProDummy fallback;

        public GoProDummyPair(GoProDummy variant, GoProDummy fallback) {
            this.variant = variant;
            this.fallback = fallback;
        }

        public static final int DEFAULT_COLOR = -0x4D00;

        /**
         * Uses the fallback's color when asked for it and a fallback exists, otherwise the
         * variant's. A missing or unparsable color gives DEFAULT_COLOR. Example: asking for the
         * fallback on a pair without one returns the variant's color.
         */
        public int getColor(boolean fallback) {
            String color = (fallback && this.fallback != null) ? this.fallback.color :
                    this.variant != null ? this.variant.color : null;

            Integer parsed = UtilsCommon.parseColor(color);
            return parsed != null ? parsed : DEFAULT_COLOR;
        }
    }

    public static class GoProItem {
        public Map<String, ArrayList<String>> action;
        public String defaultAction;
    }

    public static class GoProDummy {
        public String url;
        public String color;
    }

    public static class CustomWatermark {
        public Watermark watermark;
        public int[] effects;
    }

    public static class CustomShare {
        public int[] effects;
        public LocalizedString igTagTitle;
        public LocalizedString igTagMessage;
        public int igPromote;
        public int saveOnShare;
        public int noWatermark;
        public Alert shareAlert;
        public String shareIgTag;

        public boolean isIgPromote(Context context) {
            // Requires igPromote == 1 and the app package named here to be enabled on the device.
            return igPromote == 1 && Utils.isPackageEnabled("com.instagram.android", context);
        }

        public boolean isSaveOnShare() {
            return saveOnShare == 1;
        }

        public boolean isNoWatermark() {
            return noWatermark == 1;
        }

        /**
         * The configured tag is a format string that receives the celebrity name. Example: "#%s"
         * with the name "Name" gives "#Name". A raw-query celebrity fills in an empty string, and
         * a missing tag or name gives null.
         */
        public static String getShareIgTag(CustomShare customShare, ImageSearchAPI.Celebrity celebrity) {
            String celebName = ImageSearchAPI.Celebrity.getValue(celebrity);
            if (customShare == null || TextUtils.isEmpty(customShare.shareIgTag) || TextUtils.isEmpty(celebName)) {
                return null;
            }

            return String.format(Locale.US, customShare.shareIgTag, celebrity.isRawQuery() ? "" : celebName);
        }
    }

    public static class Notifications extends KbdNotifications {
        public NotificationContent[] content;
        public Map<String, NotificationEvent> localV2;

        @Retention(RetentionPolicy.SOURCE)
        @StringDef({
                Event.NO_PROCESS,
                Event.ON_LAUNCH,
                Event.PROCESSING
        }
        )
        public @interface Event {
            String NO_PROCESS = "no_process";
            String ON_LAUNCH = "on_launch";
            String PROCESSING = "processing";
        }

        public static class NotificationContent {
            public int id;
            public String image;
            public String action;
            public LocalizedString title;
            public LocalizedString body;

            /**
             * JSON keys differ from the field names, so they are mapped explicitly.
             */
            @SerializedName("feed_type")
            public String feedType;

            @SerializedName("p")
            public P p;

            public static class P {
                public String v1;
                public String v2;
            }
        }

        public static class NotificationEvent {
            public Local[] items;
            public int lastNotificationInterval;
            public int lastProcessingInterval;

            public int getLastNotificationInterval() {
                return lastNotificationInterval;
            }

            public static class Local {
                public int[] content;
                public int timeInterval;

                /**
                 * Returns the only value for a single entry. Otherwise it picks a random index and
                 * steps to the next one, wrapping around, when the pick equals exclude. Example:
                 * [5, 7, 9] excluding 7 with index 1 picked returns 9. Duplicate values mean the
                 * excluded one can still come back.
                 */
                public Integer getRandomContent(Integer exclude) {
                    if (UtilsCommon.isEmptyIntArray(content)) return null;
                    if (content.length == 1) return content[0];

                    int i = new Random().nextInt(content.length);
                    if (exclude != null && content[i] == exclude) i = (i + 1) % content.length;
                    return content[i];
                }

                public int getTimeInterval() {
                    return timeInterval;
                }
            }
        }
    }

    public static class Badge {
        public String url;
        public int[] size;

        /**
         * Reads only from Glide's cache, so a badge that preloadBadges did not fetch shows the
         * placeholder. The invalid branch clears any earlier request on the view before setting
         * the placeholder, so a pending load cannot overwrite it.
         */
        public static void load(Context context, Badge badge, ImageView imageBadge, int placeholderRes) {
            if (badge != null && badge.isValid()) {
                Glide.with(context)
                        .asBitmap()
                        .onlyRetrieveFromCache(true)
                        .load(badge.url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(UtilsCommon.dpToPx(badge.size[0]), UtilsCommon.dpToPx(badge.size[1]))
                        .placeholder(placeholderRes)
                        .into(imageBadge);
            } else {
                Glide.with(context).clear(imageBadge);
                imageBadge.setImageResource(placeholderRes);
            }
        }

        public boolean isValid() {
            // Both sizes must be in dp between 1 and 199.
            return !TextUtils.isEmpty(url) && size != null && size.length == 2
                    && size[0] > 0 && size[1] > 0 && size[0] < 200 && size[1] < 200;
        }
    }

    /**
     * name is the key into the badges map; resId is the drawable used when no valid badge is
     * cached.
     */
    public enum BadgeKind {
        NEW("new", R.drawable.badge_new),
        PRO("pro", R.drawable.badge_pro),
        NEW_PRO("new_pro", R.drawable.badge_new_pro);

        public final String name;
        public final int resId;

        BadgeKind(String s, int i) {
            name = s;
            resId = i;
        }
    }

    public static class SearchFilter {
        public SearchSuggestions[] suggestions;
        public Map<String, String> keywords;
    }

    public static class SearchSuggestions {
        public String id;
        public LocalizedString title;
    }

    public static class NetworkTraces {
        public int delaySec;
        public String[] urls;
        public Map<String, List<String>> rules;
    }

    public static class Web {
        /**
         * Minutes used by getWebTabExpirationTime when expiration is not positive.
         */
        public static final int DEFAULT_EXPIRATION_MIN = 20;

        public int expiration;
    }

    public static class AnimateBeforeAfter {
        public int count;
        public String direction;
        public float visiblePercent;
    }

    public static class DumpUserPhotos {
        public int count;
        public int exifCount;
        public int pushLimit;
        public int newUser;
        public int forceHideRemove;
        public Localized<CustomTexts> customTexts;
        public Localized<RemoveCustomTexts> removeCustomTexts;

        public static class RemoveCustomTexts extends CustomTexts {
            public String drawerTitle;

            public RemoveCustomTexts() {
            }

            public RemoveCustomTexts(String drawerTitle, String title, String body1, String buttonOk, String buttonCancel) {
                super(title, body1, buttonOk, buttonCancel);
                this.drawerTitle = drawerTitle;
            }

            /**
             * Builds the texts from the app's string resources, giving a set that does not depend
             * on the config.
             */
            public static RemoveCustomTexts fromRes(Context context) {
                Resources res = context.getResources();
                return new RemoveCustomTexts(
                        res.getString(R.string.remove_user_photos_drawer_title),
                        res.getString(R.string.remove_user_photos_title),
                        res.getString(R.string.remove_user_photos_body1),
                        res.getString(R.string.remove_user_photos_button_ok),
                        res.getString(R.string.remove_user_photos_button_cancel));
            }

            @Override
            public boolean isValid() {
                // Also requires the drawer title on top of the four texts checked by the base
                // class.
                return !TextUtils.isEmpty(drawerTitle) && super.isValid();
            }
        }

        public static class CustomTexts {
            public String title;
            public String body1;
            public String buttonOk;
            public String buttonCancel;

            public CustomTexts() {
            }

            public CustomTexts(String title, String body1, String buttonOk, String buttonCancel) {
                this.title = title;
                this.body1 = body1;
                this.buttonOk = buttonOk;
                this.buttonCancel = buttonCancel;
            }

            /**
             * All four texts must be non-empty.
             */
            public boolean isValid() {
                return !TextUtils.isEmpty(title)
                        && !TextUtils.isEmpty(body1)
                        && !TextUtils.isEmpty(buttonOk)
                        && !TextUtils.isEmpty(buttonCancel);
            }
        }
    }

    public static class Doll {
        /**
         * Registers a combo in the map only when it exists and every template step resolves to a
         * known effect; otherwise it logs and returns false, leaving the map untouched. Steps of
         * other types are not checked.
         */
        private static boolean addComboToMap(int comboId, SparseArray<CompositionAPI.Doc> combos,
                SparseArray<Effect> effects, HashMap<Integer, CompositionAPI.Doc> map) {
            CompositionAPI.Doc doc = combos.get(comboId);
            if (doc == null) {
                Log.w(TAG, "Doll combo not found " + comboId);
                return false;
            }
            for (CompositionAPI.Step step : doc.steps) {
                if (step.type == CompositionAPI.Step.Type.template && effects.get((int) step.id) == null) {
                    Log.w(TAG, "Doll combo " + comboId + " step not found " + step.id);
                    return false;
                }
            }
            map.put(comboId, doc);
            return true;
        }

        public static class Layout implements SameItem {
            public int disableBA;
            public int id;
            public int isPro;
            public int originalCropType;
            public int resultComboId;
            public Preview thumbnail;
            public int type;

            @Override
            public boolean areItemTheSame(Object o) {
                // Matches items of the same class with the same id, so a layout keeps its identity
                // when other fields change.
                return getClass() == o.getClass() && Objects.equals(id, ((Layout) o).id);
            }

            public boolean isPro() {
                return isPro == 1;
            }

            public boolean isValid() {
                // Only type 1 layouts survive prepare.
                return type == 1;
            }
        }

        public static class StyleVariant {
            public int cropComboId;
            public int id;
            public int isDefault;
            public int isPro;
            public int previewComboId;
            public int resultComboId;

            public boolean isPro() {
                return isPro == 1;
            }
        }

        public static class Style {
            public int id;
            public int isPro;
            public ArrayList<Layout> layouts;
            public LocalizedString title;
            public ArrayList<StyleVariant> variants;
            public String variantsLabelColor;

            /**
             * Passes -1, which matches no real id, so the result is the default variant or,
             * without one, the first.
             */
            public int getAnalyticPreviewComboId() {
                return getVariant(-1).previewComboId;
            }

            /**
             * An exact id match wins. With a null id the first default variant is returned at
             * once. Otherwise the last default seen is returned, or the first variant when none is
             * default. Example: [a id 1, b id 2 default, c id 3] gives c for 3 and b for 9 or
             * null. The list must be non-empty, which prepare guarantees for kept styles.
             */
            public StyleVariant getVariant(Integer variantId) {
                StyleVariant result = variants.get(0);
                for (StyleVariant variant : variants) {
                    if (variant == null) continue;
                    if (variantId != null && variant.id == variantId) {
                        return variant;
                    }
                    if (variant.isDefault == 1) {
                        if (variantId == null) {
                            return variant;
                        }
                        result = variant;
                    }
                }
                return result;
            }

            public boolean isPro() {
                return isPro == 1;
            }

            public void preloadLayoutPreview(Context context) {
                // Downloads previews of at most the first five layouts and waits for each, so it
                // must run off the main thread. A failure for one layout is printed and the rest
                // continue.
                for (int i = 0; i < layouts.size() && i < 5; i++) {
                    Layout layout = layouts.get(i);
                    try {
                        Glide.with(context).downloadOnly().load(layout.thumbnail.url).submit().get();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static class Sharing {
        public String[] disable;
        public OrderSection order;

        public static class OrderSection {
            /**
             * "static" is a Java keyword, so the still-image order lives in the field image.
             */
            @SerializedName("static")
            public Order[] image;
            public Order[] animated;
        }

        public static class Order {
            public String[] countries;
            public String[] apps;
        }
    }

    public static class GDPR {
        public int skip;
        public int atLaunchType;
        public Localized<CustomTexts> customTexts;

        public static class CustomTexts {
            public String title;
            public String body1;
            public String body2;
            public String button;

            public boolean isValid() {
                return !TextUtils.isEmpty(title)
                        && !TextUtils.isEmpty(body1)
                        && !TextUtils.isEmpty(body2)
                        && !TextUtils.isEmpty(button);
            }
        }
    }

    public static class ResubscribeTexts {
        public String resubscribeAccept;
        public String resubscribeDecline;
        public String resubscribeRestoreMessage;

        public boolean isValid() {
            return !TextUtils.isEmpty(resubscribeAccept)
                    && !TextUtils.isEmpty(resubscribeDecline)
                    && !TextUtils.isEmpty(resubscribeRestoreMessage);
        }
    }

    public static class SubscribeOption {
        public int active;
    }

    public static class Ads {
        public String adMobShareVideoId;
        public String adMobSmartInterstitialId;
        public String adMobPostdownloadInterstitialId;
        public Map<String, SmartBannerItem> smartBanner;
        public Sequence sequence;
        /**
         * -1 defaults mark the key as absent; the millisecond getters multiply them by 1000,
         * giving -1000.
         */
        public int cacheTime = -1;
        public AppExitAd appExitAd;
        public Map<String, AdSettings> web;
        public AppOpenAd appOpenAd;
        public Map<String, AdContent> content;
        public AdSettings[] items;
        public int webviewAdReserveGoToResultSec = -1;

        public static class AdSettings {
            public int id;
            public String type;
            public String provider;
            @SerializedName("unit_id")
            public String unitId;
            public int[] fail;
            public int[] items;
            public String url;
            public String action;
            public Integer after;
            public Integer showAfterResult;
            public Integer delayMs;

            public AdSettings() {
            }

            /**
             * Copies field by field; the two arrays are shared by reference with the source, not
             * cloned.
             */
            public AdSettings(AdSettings copy) {
                this(copy.id, copy.type, copy.provider, copy.unitId, copy.fail, copy.items, copy.url, copy.action, copy.after, copy.showAfterResult, copy.delayMs);
            }

            public AdSettings(int id, String type, String provider, String unitId, int[] fail, int[] items, String url, String action, Integer after, Integer showAfterResult, Integer delayMs) {
                this.id = id;
                this.type = type;
                this.provider = provider;
                this.unitId = unitId;
                this.fail = fail;
                this.items = items;
                this.url = url;
                this.action = action;
                this.after = after;
                this.showAfterResult = showAfterResult;
                this.delayMs = delayMs;
            }

            @Override
            public String toString() {
                return "AdSettings{" +
                        "id=" + id +
                        ", type='" + type + '\'' +
                        ", provider='" + provider + '\'' +
                        ", unit_id='" + unitId + '\'' +
                        ", fail=" + Arrays.toString(fail) +
                        ", items=" + Arrays.toString(items) +
                        ", url='" + url + '\'' +
                        ", action='" + action + '\'' +
                        '}';
            }
        }

        public static class Sequence {
            public int[] processing;
            public int[] postprocessing;
            public int[] constructProcessing;
        }

        public static class AppExitAd {
            public int enable;
            public String adMobId;
        }

        public static class AppOpenAd {
            public Integer enable;
            public String adMobId;
            public Integer repeatAfterMin;
        }

        public static class SmartBannerItem {
            public String adsId;
        }

        public static class AdContent {
            public AdContentPlacement regular;
            public AdContentPlacement[] positional;
        }

        public static class AdContentPlacement {
            public int lines;
            public int pos;
            public int startpos;

            public AdContentItem ad;
        }

        public static class AdContentItem {
            public int id;
            public String adsId;
            public String adsProvider;
            public String type;

            /**
             * All three strings must be non-empty. Type "ads" gives an AdModel and "ads_scroll" an
             * AdScrollModel, narrow grids only. Other types, or an ad source rejected by isValid,
             * give null. Both models use the id -1.
             */
            @Nullable
            public TypedContent getTypedContent(Context context) {
                if (TextUtils.isEmpty(adsId) || TextUtils.isEmpty(adsProvider) || TextUtils.isEmpty(type)) {
                    return null;
                }

                boolean ads = "ads".equals(type);
                // scrolling ads only on grids with fewer than 3 columns; the check is cached in Utils
                if (!ads && (!"ads_scroll".equals(type) || !(Utils.sPortGridNarrow != null ? Utils.sPortGridNarrow
                        : (Utils.sPortGridNarrow = context.getResources().getInteger(R.integer.port_grid_col_num) < 3)))) {
                    return null;
                }

                AdSource source = new AdSource(adsProvider, adsId);
                if (!source.isValid()) {
                    return null;
                }

                return ads ? new AdModel(-1L, source) : new AdScrollModel(-1L, source);
            }
        }
    }
}
