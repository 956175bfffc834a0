/*
 * An InterstitialAd subtype whose constructor takes a context, ad settings and an optional source
 * string.
 */
package com.velvador.photostudio.ads.interstitial

import android.content.Context
import com.velvador.photostudio.models.config.Settings

class AdMobInterstitialAd(context: Context, adSettings: Settings.Ads.AdSettings, from: String?) : InterstitialAd() {

}
