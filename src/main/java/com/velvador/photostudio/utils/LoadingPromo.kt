/*
 * Fixed settings for a loading promo: its link and delay.
 */
package com.velvador.photostudio.utils

object LoadingPromo {
    val promoUrl: String = "https://promo.example?utm_source=pla"
    val delayMillis = 5000L
    private val TAG = KtUtils.getTag2(LoadingPromo::class)
}
