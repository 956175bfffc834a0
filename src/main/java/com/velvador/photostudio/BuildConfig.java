package com.velvador.photostudio;

import android.content.Context;
import android.content.Intent;

import com.velvador.photostudio.utils.Market;

public final class BuildConfig {
    public static final Market market = Market.Play;
    public static final Market MARKET = market;

    /** The store page of packageName in this build's market. */
    public static Intent getMarketIntent(Context context, String packageName, String medium, String campaign) {
        return market.getMarketIntent(context, packageName, medium, campaign);
    }
}
