/*
 * Holds one sticker group's metadata and sticker URIs, and binds its name, icon and price to
 * Android views. The display name is read from a JSON title keyed by language code and cached on
 * the instance after the first lookup that succeeds. Whether the group is locked combines its own
 * paid flags with UtilsCommon.isPro. RecentStub stands in for the recently used group, with a
 * string resource for its name and fixed drawables for its icon.
 */
package com.velvador.stickers.models;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.velvador.stickers.R;
import com.velvador.stickers.utils.UtilsCommon;
import com.velvador.stickers.utils.UriHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class StickersGroup {
    public final String groupName;
    public final Uri groupIcon;
    public ArrayList<Uri> uris = new ArrayList<>();
    public final boolean loaded;
    public final boolean paid;
    public final boolean paidUp;
    private final String price;
    public final boolean isNew;
    /// json de {"en":"Animals",...,"pt":"Animais"}
    public final String title;

    private final String apkIdSuffix;

    /**
     * Holds the result of getName(Context); it stays null while the lookup returns null, so a
     * failed lookup is retried on every call.
     */
    private String cacheName;

    /**
     * Returns the entry for the device language, or "en" when that language is absent, and returns
     * null for null input or any failure such as bad JSON or no "en" key. For a pt_BR locale the
     * key becomes "pt-rBR", so {"en":"Animals","pt":"Animais"} yields "Animals", not "Animais".
     */
    public static String getName(Context context, String languageCode) {
        if (languageCode != null) {
            try {
                String lang = context.getResources().getConfiguration().locale.getLanguage();
                if ("pt".equals(lang) && "BR".equals(context.getResources().getConfiguration().locale.getCountry())) {
                    lang = "pt-rBR";
                }
                JSONObject json = new JSONObject(languageCode);
                return json.has(lang) ? json.getString(lang) : json.getString("en");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public StickersGroup(String groupName, Uri groupIcon, String title, boolean loaded, boolean paid, boolean paidUp, String price, boolean isNew, String apkIdSuffix) {
        this.groupName = groupName;
        this.groupIcon = groupIcon;
        this.loaded = loaded;
        this.price = price;
        this.paid = paid;
        this.paidUp = paidUp;
        this.isNew = isNew;
        this.title = title;
        this.apkIdSuffix = apkIdSuffix;
    }

    public void add(Uri uri) {
        uris.add(uri);
    }

    public String getApkIdSuffix() {
        return apkIdSuffix;
    }

    public String getName(Context context) {
        if (cacheName == null) {
            cacheName = getName(context, title);
        }
        return cacheName;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isPaid(Context context) {
        // A group counts as locked only if it is paid, not yet paid up, and the user is not pro.
        return paid && !paidUp && !UtilsCommon.isPro(context);
    }

    public boolean isPaidUp() {
        return paidUp;
    }

    public void setIcon(Context context, ImageView imageView, boolean selected)  throws Exception{
        setIcon(context, Glide.with(context),imageView, selected);
    }

    public void setIcon(Context context, RequestManager requestManager, ImageView imageView, boolean selected) throws Exception {
        // The selected flag has no effect here; the icon is a preview Uri that UriHelper derives
        // from groupIcon, loaded through the caller's RequestManager.
        requestManager.load(UriHelper.getPreviewUri(context, groupIcon)).into(imageView);
    }

    public void setPriceText(TextView textView) {
        // A null or empty price falls back to the generic buy label.
        if (TextUtils.isEmpty(price)) {
            textView.setText(R.string.stickers_buy);
        } else {
            textView.setText(price);
        }
    }

    /**
     * Marked as loaded, with no icon, title, price or suffix; it overrides the name and the
     * three-argument setIcon.
     */
    static public class RecentStub extends StickersGroup {
        public RecentStub() {
            super("RecentStub", null, null, true, false, false, null, false, null);
        }

        @Override
        public String getName(Context context) {
            return context.getString(R.string.image_source_recent);
        }

        @Override
        public void setIcon(Context context, ImageView imageView, boolean selected) throws Exception {
            // Clearing first keeps a Glide load still pending on a reused ImageView from replacing
            // the drawable set next.
            Glide.with(context).clear(imageView);
            imageView.setImageResource(selected ? R.drawable.stckr_ic_recently_used_active : R.drawable.stckr_ic_recently_used);
        }
    }
}
