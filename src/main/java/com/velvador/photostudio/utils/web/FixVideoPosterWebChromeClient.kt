/*
 * Returns the platform's default video poster when it exists, otherwise creates once and reuses a
 * 1×1 ARGB_8888 bitmap, so the poster is never null.
 */
package com.velvador.photostudio.utils.web

import android.graphics.Bitmap

class FixVideoPosterWebChromeClient(tag: String): LoggingWebChromeClient(tag) {
    var fallbackVideoPoster : Bitmap? = null

    override fun getDefaultVideoPoster(): Bitmap? {
        return super.getDefaultVideoPoster() ?: run {
            if(fallbackVideoPoster == null)
                fallbackVideoPoster = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

            fallbackVideoPoster
        }
    }
}
