/*
 * An open base type for interstitial ads, with an empty nested Callback interface.
 */
package com.velvador.photostudio.ads.interstitial

open class InterstitialAd {
    interface Callback {}
}
