/*
 * Prepares local files for a web share and posts them on EventBus. shareAsync does its work on the
 * calling thread. A web image URI is saved into a web_share cache folder that is emptied first, so
 * only the latest shared image stays there. An optional Snapchat sticker is downloaded into the
 * sticker folder and reused if already present. A sticker failure only leaves the sticker null.
 * Any failure on the image path aborts the share with an error event for the same sessionId.
 */
package com.velvador.photostudio.services

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.velvador.photostudio.events.WebShareErrorEvent
import com.velvador.photostudio.events.WebShareEvent
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.photostudio.utils.singleton.SingletonHolder1
import com.velvador.stickers.utils.UtilsCommon
import java.io.File
import java.io.IOException
import org.greenrobot.eventbus.EventBus

class WebShareService private constructor(context: Context) : FgService<Double>(context) {

    companion object : SingletonHolder1<WebShareService, Context>(::WebShareService) {

        private val TAG = KtUtils.getTag2(WebShareService::class)
    }

    val serviceCode: Int = 1862457328

    override fun notificationId(): Int = serviceCode

    fun shareAsync(imageUri: Uri?, snapchatStickerUri: String?, sessionId: Double) {
        try {
            // Web URIs are fetched into a local file; for other URIs the image file in the event
            // is null.
            val data = if (UtilsCommon.isWebUri(imageUri)) {
                val fileName = imageUri!!.lastPathSegment

                // A URI with no last segment, such as a bare host, cannot name a file and fails
                // the whole share.
                if (TextUtils.isEmpty(fileName)) {
                    throw IOException("Invalid web share url last path segment: $imageUri")
                } else {
                    val webShareDir = File(UtilsCommon.getCacheDirForStickers(appContext), "web_share")

                    // Deletes every entry of an existing folder, so files from an earlier share
                    // never pile up.
                    if (webShareDir.isDirectory) {
                        val list = webShareDir.listFiles()

                        if (!UtilsCommon.isNullOrOptimEmpty(list)) {
                            for (f in list) {
                                Utils.deleteRecursively(f!!)
                            }
                        }
                    } else if (!webShareDir.mkdirs()) {
                        throw IOException("Parent directory hasn't been created")
                    }

                    val webShareImageFile = File(webShareDir, fileName)

                    // An exception thrown here aborts the share; the event only ever gets a file
                    // after this returns.
                    Share.processSticker(appContext, false, imageUri, null, webShareImageFile, true)

                    webShareImageFile
                }
            } else {
                null
            }

            // A null or empty sticker URI skips the sticker, and the event gets a null sticker.
            val snapchatSticker: File? = if (!TextUtils.isEmpty(snapchatStickerUri)) {
                try {
                    Uri.parse(snapchatStickerUri).let { url ->
                        val fileName = url.lastPathSegment

                        if (!TextUtils.isEmpty(fileName)) {
                            File(Share.getStickerFolder(appContext), "web_$fileName").let fName@{ f ->
                                if (!f.isFile) {
                                    Share.downloadToFile(appContext, url, f)
                                }

                                return@fName f
                            }
                        } else {
                            null
                        }
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                    AnalyticsUtils.reportException(t, appContext)

                    null
                }
            } else {
                null
            }

            EventBus.getDefault().post(WebShareEvent(sessionId, data, snapchatSticker))
        } catch (t: Throwable) {
            t.printStackTrace()
            AnalyticsUtils.reportException(t, appContext)

            EventBus.getDefault().post(WebShareErrorEvent(sessionId, t))
        }
    }
}
