/*
 * Models one "link" content item: a preview, a localized title and several possible click targets,
 * built from a config Content.Link or restored from a Parcel. onClick picks one target by fixed
 * priority: alert, web banner placement, in-app navigation, app bundle, URL, then in-app id. It
 * logs a click event whose name comes from that choice, starts the resulting intent, logs again
 * with an "_error" suffix if the launch throws, and shows the alert dialog last. rules are not
 * parceled, so they are null after restoring.
 */
package com.velvador.photostudio.models;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velvador.photostudio.BuildConfig;
import com.velvador.photostudio.activities.BaseActivity;
import com.velvador.photostudio.activities.ToolbarActivity;
import com.velvador.photostudio.activities.WebBannerActivity;
import com.velvador.photostudio.activities.deeplink.DeepLinksActivity;
import com.velvador.photostudio.db.ColumnIndex$Link;
import com.velvador.photostudio.fragments.ConfigAlertDialogFragment;
import com.velvador.photostudio.fragments.ToolbarFragment;
import com.velvador.photostudio.models.config.Alert;
import com.velvador.photostudio.models.config.Content;
import com.velvador.photostudio.models.config.Localized;
import com.velvador.photostudio.models.config.Settings;
import com.velvador.photostudio.models.gson.Helper;
import com.velvador.photostudio.utils.Market;
import com.velvador.photostudio.utils.Utils;
import com.velvador.photostudio.utils.analytics.AnalyticsEvent;
import com.velvador.photostudio.utils.analytics.AnalyticsUtils;
import com.velvador.stickers.utils.UtilsCommon;

import java.util.List;
import java.util.Map;

public class LinkModel extends TypedContent implements Parcelable {
    /**
     * Type tag handed to TypedContent for every link.
     */
    private static final String TYPE = "link";
    public static final String TAG = UtilsCommon.getTag(LinkModel.class.getSimpleName());

    public final String preview;
    public final String title;
    public final String url;
    private final String appBundle;
    private final String navigate;
    private final String inAppId;
    private final String webBannerPlacement;
    private final String alertKey;
    private final Alert alert;
    /**
     * Stored raw; getAsp clamps it on read.
     */
    private final float asp;
    private final Map<String, List<String>> rules;

    public LinkModel(Context context, Content.Link link) {
        super(link.id, TYPE);
        // Preview is resolved with the context once, at construction.
        preview = link.getPreview(context);
        title = Localized.getJson(link.title);
        url = link.url;
        appBundle = link.appBundle;
        navigate = link.navigate;
        inAppId = link.inAppId;
        webBannerPlacement = link.webBannerPlacement;

        alertKey = link.alertKey;
        alert = link.alert;
        asp = link.asp;
        rules = link.rules;
    }

    /**
     * Parses the link JSON stored in the row's extras column. Any failure, including malformed or
     * missing JSON, prints the trace and returns null, so callers must handle null.
     */
    public static Content.Link getLinkFromExtras(final Cursor cursor, final ColumnIndex$Link column) {
        try {
            return Helper.getConfigGson().fromJson(cursor.getString(column.extrasIndex), Content.Link.class);
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        }
    }

    public float getAsp() {
        // asp goes through Utils.clampScaleOr with 0 as the fallback argument.
        return Utils.clampScaleOr(asp, 0);
    }

    public boolean matchRules(final Context context) {
        return Rules.match(context, rules);
    }

    /**
     * Reads must mirror writeToParcel exactly: id, eight strings from preview through alertKey,
     * then alert, then asp.
     */
    public LinkModel(Parcel in, ClassLoader classLoader) {
        super(in.readLong(), TYPE);
        preview = in.readString();
        title = in.readString();
        url = in.readString();
        appBundle = in.readString();
        navigate = in.readString();
        inAppId = in.readString();
        webBannerPlacement = in.readString();

        alertKey = in.readString();
        // The loader may be null when the instance is created through the single-argument
        // createFromParcel.
        alert = in.readParcelable(classLoader);
        asp = in.readFloat();
        // rules are never written to the Parcel, so a restored link always has null rules.
        rules = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(preview);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(appBundle);
        dest.writeString(navigate);
        dest.writeString(inAppId);
        dest.writeString(webBannerPlacement);

        dest.writeString(alertKey);
        dest.writeParcelable(alert, flags);
        dest.writeFloat(asp);
    }

    public static final Parcelable.ClassLoaderCreator<LinkModel> CREATOR = new ClassLoaderCreator<LinkModel>() {
        @Override
        public LinkModel createFromParcel(Parcel in) {
            return createFromParcel(in, null);
        }

        @Override
        public LinkModel createFromParcel(Parcel source, ClassLoader loader) {
            return new LinkModel(source, loader);
        }

        @Override
        public LinkModel[] newArray(int size) {
            return new LinkModel[size];
        }
    };

    /**
     * A plain click is not forced, so a configured alert still takes precedence.
     */
    public void onClick(final BaseActivity activity, final ToolbarFragment fragment) {
        onClick(activity, fragment, false);
    }

    public void onClick(final BaseActivity activity, final ToolbarFragment fragment, final boolean force) {
        final StringBuilder eventNameSb = new StringBuilder();
        Intent intent = null;
        Alert actualAlert = null;


        // With force, no alert is looked up, and the first target below that is set runs directly.
        if (!force) {
            // An inline valid alert wins; alertKey is resolved through Settings only when the
            // inline alert is missing or invalid.
            if (alert != null && alert.isValid()) {
                actualAlert = alert;
            } else if (!TextUtils.isEmpty(alertKey)) {
                actualAlert = Settings.getAlert(activity, alertKey);
            }
        }

        // Only the first matching branch applies. The alert branch builds no intent and only sets
        // the event name; the dialog appears at the end, after logging.
        if (actualAlert != null && actualAlert.isValid()){
            eventNameSb.append("alert");
        } else if (!TextUtils.isEmpty(webBannerPlacement)) {
            eventNameSb.append("web_banner_placement");
            intent = WebBannerActivity.createIntentWithoutParams(activity, new Banner(webBannerPlacement, activity), true);
        } else if (!TextUtils.isEmpty(navigate)) {
            eventNameSb.append("screen");
            intent = DeepLinksActivity.createPushIntent(activity, navigate, null, null, true, false);
        } else if (!TextUtils.isEmpty(appBundle)) {
            eventNameSb.append("store");

            // An installed app is launched and logged as "store_installed". Otherwise a market
            // intent opens in a new, reset task and is logged as "store", or "store_play" when the
            // Play market package could be set.
            intent = activity.getPackageManager().getLaunchIntentForPackage(appBundle);
            if (intent == null) {
                final Market market = BuildConfig.market;
                intent = market.getMarketIntent(activity, appBundle, "banner", "house_ad");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Because of short-circuiting, setPackageIfAvailable runs only when the build's
                // market is Play.
                final boolean isPlay =
                        market == Market.Play && Utils.setPackageIfAvailable(activity, intent, "com.android.vending");

                if (isPlay) {
                    eventNameSb.append("_play");
                }
            } else {
                eventNameSb.append("_installed");
            }
        } else if (!TextUtils.isEmpty(url)) {
            eventNameSb.append("url");
            intent = new Intent(Intent.ACTION_VIEW, Utils.parseUriOrNull(url));
        } else if (!TextUtils.isEmpty(inAppId)) {
            // No intent or event name is produced here, so the click is logged with a null name.
            Settings.isGoProInAppEnable(activity);
        }

        // The name is null when no branch appended anything, for example when only inAppId is set
        // or no target is set at all.
        AnalyticsEvent.logAdsClickForActivity(activity, Long.toString(id), eventNameSb.length() > 0 ? eventNameSb.toString() : null, null);

        if (intent != null) {
            try {
                // The extra theme is applied to the intent before launch when the host is a
                // ToolbarActivity.
                if (activity instanceof  ToolbarActivity) {
                    ((ToolbarActivity)activity).applyExtraTheme(intent);
                }
                // When started from a fragment, its relaunch guard is set after launching; the host
                // activity stays open either way.
                if (fragment != null) {
                    fragment.startActivity(intent);
                    fragment.markLaunched();
                } else {
                    activity.startActivity(intent);
                }
            } catch (Throwable th) {
                // The first click event has already been sent. A failed launch is reported and
                // logged as a second event with "_error" appended, for example "url_error".
                th.printStackTrace();
                AnalyticsUtils.reportException(th, activity);
                eventNameSb.append("_error");
                AnalyticsEvent.logAdsClickForActivity(activity, Long.toString(id), eventNameSb.toString(), null);
            }
        }

        // The alert branch never sets an intent, so the dialog is the only action taken for an
        // alert.
        if (actualAlert != null && actualAlert.isValid()) {
            ConfigAlertDialogFragment.showDialog(activity, actualAlert, this, false, null);
        }
    }
}
