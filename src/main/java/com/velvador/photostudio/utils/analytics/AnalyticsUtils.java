/*
 * Gathers identifying and contextual values for crash and performance reporting.
 * getAppSignatureHash and resolveScreenName each compute a value once, under the class lock, and
 * cache it in a volatile static field for the rest of the process. getScreenName starts from an
 * activity and walks its visible fragments to a feed or tab name. When none is found, it falls
 * back to the component name mapped through an XML resource table. setCrashlyticsKeys tags the
 * crash reporter with device, session and signature values before reportException records a
 * throwable, and addHttpMetricAttributes puts some of the same values on a performance metric.
 * Failures inside these helpers are printed and swallowed; only an OutOfMemoryError passed to
 * reportException is rethrown.
 */
package com.velvador.photostudio.utils.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.webkit.WebViewCompat;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.firebase.perf.metrics.HttpMetric;
import com.velvador.analytics.vmanalytics.Crashlytics;
import com.velvador.photostudio.activities.MainActivity;
import com.velvador.photostudio.activities.maintab.MainTabActivity;
import com.velvador.photostudio.client.Profile;
import com.velvador.photostudio.fragments.CompositionFragment;
import com.velvador.photostudio.fragments.FeedFragment;
import com.velvador.photostudio.fragments.MainTabsFragment;
import com.velvador.photostudio.fragments.ProfileFragment;
import com.velvador.photostudio.fragments.ProfileTabsFragment;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudiopro.R;
import com.velvador.stickers.utils.UtilsCommon;

import org.xmlpull.v1.XmlPullParser;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import unnamed.CrashlyticsHolder;

@SuppressWarnings("ConstantConditions")
public class AnalyticsUtils {

    /**
     * Base64 SHA-1 of the first signing certificate, set by getAppSignatureHash; it stays null
     * until a computation succeeds.
     */
    public static volatile String appSignatureHash;
    /**
     * Read-only map from each screenName element's name attribute to its text, set once by
     * resolveScreenName; after a parse error it holds whatever was read before the error.
     */
    public static volatile Map<String, String> screenNames;


    /**
     * Returns null when ctx is null and nothing is cached, or when the signature lookup throws; a
     * failure is not cached, so a later call tries again.
     */
    public static String getAppSignatureHash(Context ctx) {
        // Double-checked locking: the volatile field is copied to a local and re-read inside the
        // lock, so threads racing here compute it only once and the fast path costs one volatile
        // read.
        String appSignatureHash = AnalyticsUtils.appSignatureHash;
        if (appSignatureHash == null && ctx != null) {
            synchronized (AnalyticsUtils.class) {
                appSignatureHash = AnalyticsUtils.appSignatureHash;
                if (appSignatureHash == null) {
                    byte[] signatureBytes;
                    try {
                        // get Signature from package info
                        if (UtilsCommon.isApi28OrHigher()) {
                            // On API 28 and up the signingInfo path is used, and only the first of
                            // the APK content signers is hashed.
                            signatureBytes = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                                    PackageManager.GET_SIGNING_CERTIFICATES)
                                    .signingInfo.getApkContentsSigners()[0].toByteArray();
                        }
                        else {
                            // Older APIs read the signatures array, again hashing only the first
                            // entry; an empty array throws and ends in the catch below.
                            signatureBytes = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                                    PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
                        }
                        // calculate sha1
                        MessageDigest md = MessageDigest.getInstance("SHA");
                        // "SHA" selects SHA-1, so the 20-byte digest encodes to 28 Base64
                        // characters, and Base64.DEFAULT appends a newline that stays in the
                        // cached value.
                        md.update(signatureBytes);
                        // The field is assigned only once the whole string is built, so readers
                        // never see a partial value.
                        AnalyticsUtils.appSignatureHash = appSignatureHash =
                                Base64.encodeToString(md.digest(),  Base64.DEFAULT);
                    }
                    catch (Throwable t) {
                        // signature has not calculated
                        t.printStackTrace();
                        return null;
                    }
                }
            }
        }
        return appSignatureHash;
    }

    /**
     * Prefers the most specific name: on MainActivity, the feed type of the composition tab or the
     * profile sub-tab, then the current tab's legacyId, and otherwise the component-based name,
     * which is never null.
     */
    @NonNull
    public static String getScreenName(Activity activity) {
        String screenName = null;

        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;

            // Only a fragment tagged MainPage that is a MainTabsFragment is inspected; any other
            // content skips straight to the tab fallback.
            Fragment mainPage = mainActivity.getSupportFragmentManager().findFragmentByTag("MainPage");
            if (mainPage instanceof MainTabsFragment) {
                MainTabsFragment tabsFragment = (MainTabsFragment) mainPage;
                Fragment currentFragment = tabsFragment.getCurrentFragment();

                FeedFragment.FeedType feedType;
                if (currentFragment instanceof CompositionFragment) {
                    CompositionFragment compositionFragment = (CompositionFragment) currentFragment;
                    feedType = compositionFragment.getCurrentFeedType();
                    // A null feed type leaves screenName null so the currentTab fallback below
                    // applies.
                    if (feedType != null) {
                        screenName = feedType.toString();
                    }
                }
                else if (currentFragment instanceof ProfileFragment) {
                    ProfileFragment profileFragment = (ProfileFragment) currentFragment;
                    Fragment feedContainer = profileFragment.getChildFragmentManager()
                            .findFragmentById(R.id.feed_container);
                    if (feedContainer instanceof ProfileTabsFragment) {
                        ProfileTabsFragment profileTabsFragment = (ProfileTabsFragment) feedContainer;
                        // With a null adapter the tab position is not used, and the currentTab
                        // fallback applies.
                        if (profileTabsFragment.adapter != null) {
                            // Position 0 maps to FeedType ME, 1 to COLLECTION, and any other
                            // value, such as 2 or -1, to recently_used.
                            switch (profileTabsFragment.mLastTabPosition) {
                                case 0:
                                    screenName = FeedFragment.FeedType.ME.toString();
                                    break;
                                case 1:
                                    screenName = FeedFragment.FeedType.COLLECTION.toString();
                                    break;
                                default:
                                    screenName = "recently_used";
                                    break;
                            }
                        }
                    }
                }
            }

            // Reached both when no fragment gave a name and when MainPage is not a tab fragment.
            if (screenName == null && mainActivity.currentTab != null) {
                screenName = mainActivity.currentTab.legacyId;
            }

            // With still no name, MainActivity falls through to the component name like any other
            // activity.
            if (screenName != null) return screenName;
        }
        else if (activity instanceof MainTabActivity) {
            MainTabActivity tabActivity = (MainTabActivity) activity;

            if (tabActivity.currentTab != null) return tabActivity.currentTab.legacyId;
        }

        // Also the path for every other activity class and for a MainTabActivity whose currentTab
        // is null.
        return getComponentScreenName(activity);
    }

    @NonNull
    public static String getComponentScreenName(Activity activity) {
        // flattenToShortString gives package/class, shortening the class to a leading dot when it
        // is inside the package, e.g. pkg/.ui.Home.
        return resolveScreenName(activity, activity.getComponentName().flattenToShortString());
    }

    /**
     * Tries an exact table lookup, then a lookup of the part after the last '/', then returns the
     * part after the last '.' even when unmapped. possibleName must be non-null, and ctx is used
     * only while the table is still unloaded.
     */
    @NonNull
    public static String resolveScreenName(Context ctx, String possibleName) {
        Map<String, String> screenNames = AnalyticsUtils.screenNames;
        if (screenNames == null) {
            synchronized (AnalyticsUtils.class) {
                screenNames = AnalyticsUtils.screenNames;
                if (screenNames == null) {
                    // Filled as a local HashMap and published read-only only after parsing, so
                    // other threads never see it half built.
                    screenNames = new HashMap<>();

                    try {
                        String tagName = "screenName";
                        String attrName = "name";
                        XmlResourceParser parser = ctx.getResources().getXml(R.xml.analytics_tracker);

                        // Walks the whole XML event stream, checking each screenName start tag for
                        // a name attribute.
                        for (int eventType = parser.getEventType();
                             eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {

                            if (eventType == XmlPullParser.START_TAG) {
                                String curTagName = parser.getName();

                                if (tagName.equals(curTagName)) {
                                    int attrCount = parser.getAttributeCount();

                                    for (int i = 0; i < attrCount; i++) {
                                        if (!attrName.equals(parser.getAttributeName(i))) {
                                            continue;
                                        }

                                        String name = parser.getAttributeValue(i);
                                        if (!TextUtils.isEmpty(name)) {
                                            // Only a text event directly after the start tag is
                                            // taken. So a screenName element named pkg/.Home with
                                            // text home maps pkg/.Home to home, while an empty
                                            // element adds nothing.
                                            if (parser.next() == XmlPullParser.TEXT) {
                                                String toName = parser.getText();

                                                if (!TextUtils.isEmpty(toName)) {
                                                    screenNames.put(name, toName);
                                                }
                                            }
                                        }
                                        // Stops at the first name attribute, whether or not it
                                        // produced an entry.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    catch (Throwable t) {
                        // On a parse error the entries read so far are still published below, and
                        // the table is never reloaded.
                        t.printStackTrace();
                    }

                    AnalyticsUtils.screenNames = Collections.unmodifiableMap(screenNames);
                }
            }
        }

        // First attempt: the full string exactly as given.
        String name = screenNames.get(possibleName);
        if (!TextUtils.isEmpty(name)) return name;

        // resolve by class name
        String curName = possibleName;
        // Index of the '/' that splits package from class in a component string; a missing or
        // trailing '/' skips this lookup.
        int dotIndex = curName.lastIndexOf('/');
        if (dotIndex >= 0 && dotIndex + 1 < curName.length()) {
            curName = curName.substring(dotIndex + 1);
            name = screenNames.get(curName);
            if (!TextUtils.isEmpty(name)) return name;
        }

        // remove packageName
        dotIndex = curName.lastIndexOf('.');
        // Example: pkg/.ui.Home with no table entries becomes .ui.Home after the '/' step and Home
        // here; a name without a dot, or ending in one, is returned unchanged.
        if (dotIndex >= 0 && dotIndex + 1 < curName.length()) {
            return curName.substring(dotIndex + 1);
        }

        return curName;
    }

    // supported hashes
    // wasW1zbZVW/eIjDsKUSg7bM/SWQ=
    // BAx4+I0CZd+xKhDSm4CjFCuaOSU=
    // esjSOaumO9TmrgC5yTJ6sqlZ75o=
    public static boolean isKnownHash(String hash) {
        // Each accepted value ends in a newline because getAppSignatureHash encodes with
        // Base64.DEFAULT, so a hash without the trailing newline never matches.
        return hash != null && (hash.equals("BAx4+I0CZd+xKhDSm4CjFCuaOSU=\n")
                || hash.equals("wasW1zbZVW/eIjDsKUSg7bM/SWQ=\n")
                || hash.equals("esjSOaumO9TmrgC5yTJ6sqlZ75o=\n"));
    }

    public static void logMessage(String msg) {
        // Null or empty messages return before the crash reporter is touched.
        if (TextUtils.isEmpty(msg)) return;

        // Any failure in getting or using the reporter is printed and ignored, so logging never
        // throws to the caller.
        try {
            Crashlytics crashlytics = CrashlyticsHolder.get();
            crashlytics.logMessage(msg);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void reportException(@Nullable Throwable ex, Context ctx) {
        if (ex == null) return;
        // Instead of being recorded, an OutOfMemoryError is rethrown inside an unchecked
        // exception, so it leaves this method.
        if (ex instanceof OutOfMemoryError) {
            // to force crash
            throw new RuntimeExecutionException(ex);
        }

        try {
            // Keys are refreshed first so the recorded exception carries current device and
            // session values.
            setCrashlyticsKeys(ctx);

            CrashlyticsHolder.get().recordException2(ex);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * With a null ctx the token and profile id are skipped, the hash is set only if already
     * cached, and the device keys come from an existing AnalyticsDeviceInfo instance.
     */
    public static void setCrashlyticsKeys(Context ctx) {
        try {
            Crashlytics crashlytics = CrashlyticsHolder.get();
            String s_val = ctx != null ? Utils.getLastFcmToken(ctx) : null;
            if (!TextUtils.isEmpty(s_val)) crashlytics.setCustomKey2("token", s_val);

            // getAppSignatureHash returns the cached value even for a null ctx once it has been
            // computed.
            s_val = getAppSignatureHash(ctx);
            if (s_val != null) crashlytics.setCustomKey2("apk_hash", s_val);

            AnalyticsDeviceInfo deviceInfo;
            if (ctx == null) {
                deviceInfo = AnalyticsDeviceInfo.instance;
                // No context and no existing instance means the remaining keys are skipped.
                if (deviceInfo == null) return;
            } else {
                deviceInfo = AnalyticsDeviceInfo.getInstanceWithCallback(ctx, null);
                crashlytics.setCustomIntKey("profile_user_id", Profile.getUserId(ctx));
            }

            crashlytics.setCustomKey2("session_idx", deviceInfo.getSessionIdx());
            crashlytics.setCustomKey2("plid", deviceInfo.getPlid());
            crashlytics.setCustomKey2("config_id", deviceInfo.getConfigId());

            s_val = deviceInfo.getSrc();
            if(!TextUtils.isEmpty(s_val)) crashlytics.setCustomKey2("src", s_val);

            // idfa comes from a static field rather than from deviceInfo, and is set only when
            // non-empty.
            if(!TextUtils.isEmpty((s_val = AnalyticsDeviceInfo.idfa))) crashlytics.setCustomKey2("idfa", s_val);

            // The aid serves both as the crash user identifier and as its own key.
            crashlytics.setUserIdentifier(deviceInfo.getAid());
            crashlytics.setCustomKey2("aid", deviceInfo.getAid());
            crashlytics.setCustomKey2("android_id", deviceInfo.getAndroidId());
            crashlytics.setCustomKey2("network", deviceInfo.getNetwork());
            crashlytics.setCustomKey2("lang", deviceInfo.getLang());
            crashlytics.setCustomKey2("country", deviceInfo.getCountry());
            crashlytics.setCustomKey2("config_id", deviceInfo.getConfigId());
            crashlytics.setCustomKey2("device", AnalyticsDeviceInfo.device);


            // Set only when a WebView package is reported. One catch covers the whole body, so
            // keys set before a failure stay in place.
            PackageInfo webviewInfo = WebViewCompat.getCurrentWebViewPackage(ctx);
            if(webviewInfo != null) {
                crashlytics.setCustomKey2("wv_version", webviewInfo.versionName);
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

    }

    public static void addHttpMetricAttributes(Context ctx, HttpMetric metric, String cfRay) {
        // aid, session_idx and cfray are put first; a failure stops at that point and is printed,
        // leaving later attributes unset.
        try {
            AnalyticsDeviceInfo deviceInfo = AnalyticsDeviceInfo.getInstanceWithCallback(ctx, null);
            metric.putAttribute("aid", deviceInfo.getAid());
            metric.putAttribute("session_idx", deviceInfo.getSessionIdx());
            metric.putAttribute("cfray", cfRay);

            String s_val = getAppSignatureHash(ctx);
            if (s_val != null) metric.putAttribute("apk_hash", s_val);

            // isPro may be null, in which case no is_pro attribute is added.
            if (deviceInfo.isPro() != null) metric.putAttribute("is_pro", deviceInfo.isPro());
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
