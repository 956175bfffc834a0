/*
 * Shares a sticker image through the system share sheet. send first makes a JPEG copy beside the
 * source file on the IO dispatcher, reusing the copy if one already exists. It then passes that
 * copy to innerSend, or clears the fragment's compId and shows an error toast if the conversion
 * failed. innerSend builds the share intent and a chooser callback that carries the combo id back
 * to a broadcast in this app, and logs a tap event.
 */
package com.velvador.photostudio.wastickers

import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.velvador.analytics.vmanalytics.EventParams
import com.velvador.photostudio.fragments.ToolbarFragment
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.photostudio.utils.glide.GlideUtils
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.toast.ToastType
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SNDStickerSender {

    companion object {
        private val TAG = KtUtils.getTag2(SNDStickerSender::class)
    }

    fun innerSend(context: Context, uri: Uri, comboId: Int) {
        Log.d(TAG, "innerSend $uri")
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "image/*"
        // A file URI is turned into a URI from Utils.getFileUri and given read permission, so the
        // receiving app can open the file.
        if (ContentResolver.SCHEME_FILE == uri.scheme) {
            val imageFileUri = Utils.getFileUri(
                context, File(
                    uri.path!!
                )
            )
            Utils.grantReadUriPermissions(context, intent, imageFileUri)
            intent.putExtra(Intent.EXTRA_STREAM, imageFileUri)
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, uri)
        }
        try {
            // This broadcast goes only to this app's package. The chooser fires it with the chosen
            // target, and the combo id rides along.
            val callbackIntent = Intent("com.velvador.photostudiopro.SHARE_ACTION")
            callbackIntent.setPackage(context.packageName)
            callbackIntent.putExtra("combo_id", comboId)
            // Mutable, so that the chooser's EXTRA_CHOSEN_COMPONENT reaches the receiver.
            val pendingIntent = PendingIntent.getBroadcast(context, 0, callbackIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            context.startActivity(
                Intent.createChooser(
                    intent, null,
                    pendingIntent.intentSender
                )
            )
            comboId.toString().let {
                AnalyticsEvent.dispatchEvent(context, "sticker_share_tapped", EventParams.builder()
                    .putString("compositionId", it)
                )
            }
        } catch (e: Throwable) {
            // Any failure, such as no app being able to take the share, is printed and dropped,
            // and the analytics event is skipped.
            e.printStackTrace()
        }
    }


    /**
     * Converts the image to a JPG file next to the original and shares it.
     */
    fun send(context: Context, comboId: Int, fragment: ToolbarFragment, uri: Uri) {
        fragment.lifecycleScope.launch {
            val jpgUri = withContext(Dispatchers.IO) {
                return@withContext try {
                    // The last extension is swapped for ".jpg". For example, /x/sticker.png
                    // becomes /x/sticker.jpg. A path with no dot makes substring throw, which goes
                    // to the catch below.
                    val jpgName = uri.path?.let {
                        it.substring(0, it.lastIndexOf('.'))
                    } + ".jpg"
                    val outFile = File(jpgName)
                    val outUri = Uri.fromFile(outFile)
                    val existingFileSize = GlideUtils.fetchSize(context, outUri)
                    // A non-null size means a copy already exists, so it is shared without
                    // converting again.
                    if (existingFileSize != null) {
                        Log.d(TAG, "Already converted $outUri")
                        return@withContext outUri
                    }

                    outFile.delete()

                    val bitmapFactory =
                        Glide.with(context).asBitmap().load(uri)
                    // submit().get() blocks until Glide decodes the bitmap, which is why this
                    // block runs on Dispatchers.IO.
                    val bitmap: Bitmap = bitmapFactory.submit().get()

                    // draw onto a white background before saving as JPG
                    val jpgBitmap =
                        Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
                    // JPEG keeps no alpha, so a white fill makes the sticker's transparent areas
                    // come out white.
                    jpgBitmap.eraseColor(Color.WHITE)
                    val canvas = Canvas(jpgBitmap)
                    canvas.drawBitmap(bitmap, 0f, 0f, null)
                    // The output is JPEG at quality 80. use closes the stream even if compress
                    // throws.
                    FileOutputStream(outFile).use { out ->
                        jpgBitmap.compress(
                            Bitmap.CompressFormat.JPEG,
                            80,
                            out
                        )
                    }
                    Log.d(TAG, "Converted to $outUri")
                    outUri
                } catch (t: Throwable) {
                    Log.e(TAG, "Convert failed $uri", t)
                    AnalyticsUtils.reportException(t, context)
                    // A failed conversion is reported, and the null result leads to the error
                    // toast below.
                    return@withContext null
                }
            }
            if (jpgUri != null) {
                //try sharing it
                innerSend(context, jpgUri, comboId)
            } else {
                // compId is reset before the error toast on the conversion failure path.
                fragment.compId = 0L
                Utils.showToast(context, R.string.error_could_not_load_photo, ToastType.ERROR)


            }
        }
    }
}
