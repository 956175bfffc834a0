/*
 * Prepares media for sharing and reports the result on EventBus. processAsync hands an InputData
 * to the inherited executeAsync. process validates the data and gets a collage uri: it renders the
 * sticker result into a cache file when inputUri is empty, and otherwise reuses inputUri. It then
 * optionally converts that collage to MP4. Finally it posts a ShareEvent, or a ShareErrorEvent
 * carrying the ratio if any step throws.
 */
package com.velvador.photostudio.services

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.Size
import com.velvador.photostudio.events.ShareErrorEvent
import com.velvador.photostudio.events.ShareEvent
import com.velvador.photostudio.models.AppShareItem
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.singleton.SingletonHolder1
import com.velvador.stickers.controls.CollageView
import com.velvador.stickers.gif.GifToMp4Converter
import com.velvador.stickers.utils.GlideUtils
import com.velvador.stickers.utils.UtilsCommon
import org.greenrobot.eventbus.EventBus
import java.io.File

class ShareService private constructor(context: Context) :
   FgService<Double>(context) {

   private val serviceId: Int = 1756313776

   override fun notificationId(): Int = serviceId

   /**
    * Inputs for process; ratio, intent and resolveInfo are passed on unchanged into the events.
    */
   class InputData constructor(
      val resultUri: Uri,
      val inputUri: Uri?,
      val extras: Bundle?,
      val fileName: String,
      val ratio: Double,
      val convertToMp4: Boolean,
      val resetCollage: Boolean,
      val intent: Intent,
      val resolveInfo: AppShareItem
   )

   fun processAsync(inputData: InputData) {
      executeAsync { process(inputData) }
   }

   private fun process(data: InputData) {
      runCatching {
         // require throws IllegalArgumentException, which the outer runCatching turns into a
         // ShareErrorEvent.
         require(!(UtilsCommon.isEmptyUri(data.resultUri))) { "Invalid result uri" }
         require(data.fileName.isNotEmpty()) { "Invalid cache name" }

         // With no inputUri, the result is rendered into cacheDir/fileName; resetCollage runs on
         // extras before hasStickers reads the same extras.
         val collageUri = if (UtilsCommon.isEmptyUri(data.inputUri)) {
            val file = File(UtilsCommon.getCacheDir(context), data.fileName)

            if (data.resetCollage)
               CollageView.resetCollage(data.extras)

            val isCollage: Boolean =
               CollageView.hasStickers(data.extras)
            Share.processSticker(context, isCollage, data.resultUri, data.extras, file, true)

            Uri.fromFile(file)
         } else {
            data.inputUri
         }

         // Conversion has its own runCatching, so a failed conversion does not fail the share: the
         // error is logged and collageUri is used as the video uri instead.
         val collageGifVideoUri: Uri? = if (data.convertToMp4) {

            runCatching {
               val isGif = !data.fileName.contains("gif")
               val cacheDir = UtilsCommon.getCacheDir(context)
               // Example: "share.gif" becomes "share.mp4" in the cache dir; a name with no dot
               // makes lastIndexOf return -1 and substring throw, which ends in the collageUri
               // fallback.
               val fileNameMp4 = data.fileName.substring(0, data.fileName.lastIndexOf('.')) + ".mp4"
               val mp4File = File(cacheDir, fileNameMp4)
               if (isGif) {
                  // High-end devices with Full HD support get 1080, all others 720; the target
                  // Size is maxSide by twice maxSide, for example 720 x 1440.
                  val maxSide = if (Utils.isHighEndDevice(context)) {
                     if (UtilsCommon.isFullHdVideoSupported()) 1080 else 720
                  } else {
                     720
                  }
                  GlideUtils.generateVideoFromGifAsync(
                     context,
                     collageUri!!,
                     mp4File.toString(),
                     Size(maxSide, maxSide * 2)
                  )
               } else {
                  GifToMp4Converter().generateMP4Async(
                     context,
                     collageUri!!,
                     mp4File.toString()
                  )
               }
               Uri.fromFile(mp4File)
            }.onFailure {
               Log.e(TAG, "Converting gif to video failed, use gif", it)
            }.getOrNull() ?: collageUri

         } else {
            null
         }

         // collageGifVideoUri is null when convertToMp4 is false, so subscribers see no video uri
         // in that case.
         val event = ShareEvent(
            data.ratio,
            data.resetCollage,
            collageUri!!,
            collageGifVideoUri,
            data.intent,
            data.resolveInfo
         )
         EventBus.getDefault().post(event)
      }.onFailure {
         EventBus.getDefault().post(ShareErrorEvent(data.ratio, it))
      }

   }

   companion object : SingletonHolder1<ShareService, Context>(::ShareService) {

      private val TAG = KtUtils.getTag2(ShareService::class)
   }

}
