package com.velvador.photostudio.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The store the app is distributed through, and how to open an app's page in it.
 */
public enum Market {
    Play;

    /**
     * An intent that opens packageName's store page; medium and campaign go into the install
     * referrer.
     */
    public Intent getMarketIntent(Context context, String packageName, String medium, String campaign) {
        String referrer = "utm_source=" + context.getPackageName() + "&utm_medium=" + medium + "&utm_campaign=" + campaign;
        Uri uri = Uri.parse("market://details").buildUpon()
                .appendQueryParameter("id", packageName)
                .appendQueryParameter("referrer", referrer)
                .build();
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
