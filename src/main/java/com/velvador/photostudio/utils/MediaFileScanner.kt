/*
 * Finds a content Uri for one file by asking the media scanner, blocking the caller until it
 * answers, and then falling back to MediaStore. scanFileForUri connects the MediaScannerConnection
 * and waits on a lock condition. The connection calls onMediaScannerConnected, which starts the
 * scan, and then onScanCompleted, which stores the Uri, disconnects and signals the waiting
 * thread. If no Uri arrives, the file is looked up by path in the images table and has its pending
 * flag cleared, or it is inserted as a new row. A found Uri queues FaceFinderService, and
 * otherwise a scan broadcast is sent.
 */
package com.velvador.photostudio.utils

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore

import androidx.exifinterface.media.ExifInterface
import androidx.work.ExistingWorkPolicy

import com.velvador.photostudio.services.FaceFinderService
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.stickers.utils.MimeUtils
import com.velvador.stickers.utils.UtilsCommon

import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

class MediaFileScanner(context: Context, @JvmField val file: File,
                       timeoutMs: Long) : MediaScannerConnection
.MediaScannerConnectionClient {

    private val appContext: Context = context.applicationContext

    private val lock = ReentrantLock()
    private val scanCondition = lock.newCondition()
    private val timeoutMs: Long

    // Written by onScanCompleted on the scanner's callback thread and read by the waiting thread
    // after the loop; it stays null until a scan answers with a Uri.
    private var scannedUri: Uri? = null
    // -1 means no scan has started; it is set once and never reset, so each instance can run
    // scanFileForUri only once.
    private var scanStartTime: Long = -1

    init {
        // Zero or negative values (see DEFAULT) fall back to two minutes.
        this.timeoutMs = if (timeoutMs <= 0) DEFAULT_TIMEOUT_MS else timeoutMs
    }

    private val connection: MediaScannerConnection = MediaScannerConnection(context, this)


    // Checks isConnected first, so a second call after onScanCompleted has already disconnected
    // does nothing.
    fun disconnect() {
        if (connection.isConnected) {
            connection.disconnect()
        }
    }

    fun scanFileForUri(): Uri? {
        if (scanStartTime > 0) {
            throw IllegalStateException("Scan is already running!")
        }

        scanStartTime = SystemClock.uptimeMillis()

        try {
            // connect() is called while holding the lock, and await releases it, so
            // onScanCompleted cannot signal until this thread is waiting.
            lock.withLock {
                connection.connect()

                // Loops to absorb spurious wakeups. It stops once a Uri is set, the connection has
                // dropped (onScanCompleted disconnects even on a null Uri), or timeoutMs has
                // passed since scanStartTime. For example, with 120000 ms, a wakeup at 30000 ms
                // with no Uri waits again.
                do {
                    try {
                        scanCondition.await(timeoutMs, TimeUnit.MILLISECONDS)
                    } catch (e: InterruptedException) {
                        // Restores the interrupt flag and stops waiting; the MediaStore fallback
                        // below still runs.
                        Thread.currentThread().interrupt()
                        break
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        AnalyticsUtils.reportException(e, appContext)
                    }
                } while (UtilsCommon.isEmpty(scannedUri) && connection.isConnected && SystemClock.uptimeMillis() < scanStartTime + timeoutMs)

            }
        } finally {
            // Runs even when waiting throws, so the connection is not left bound.
            disconnect()
        }


        var hasUri = !UtilsCommon.isEmpty(scannedUri)

        // The scanner gave no Uri: look the file up in MediaStore or insert it there
        if (!hasUri) {
            val contentResolver = appContext.contentResolver
            // Files of unknown type are treated as JPEG.
            val mimeType = MimeUtils.getMimeType(file) ?: "image/jpeg"
            var contentUri: Uri? = null
            try {
                // IS_PENDING exists only from Android Q, so it is requested only there;
                // setIncludePending makes the query also return rows still marked pending.
                val projection = if (UtilsCommon.isAndroidQOrLater())
                    arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.IS_PENDING)
                else
                    arrayOf(MediaStore.MediaColumns._ID)

                // Matches the row by the file's absolute path in the DATA column.
                val selection = MediaStore.MediaColumns.DATA + "=?"
                val queryUri = if (UtilsCommon.isAndroidQOrLater())
                    MediaStore.setIncludePending(UtilsCommon.getImagesContentUri())
                else
                    UtilsCommon.getImagesContentUri()
                contentResolver.query(queryUri, projection, selection, arrayOf(file.absolutePath), null)
                        ?.use { cursor ->
                            if (cursor.moveToFirst()) {
                                // Only the first matching row is used, and its Uri is always built
                                // on the external images table.
                                val id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
                                contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toLong())

                                if(UtilsCommon.isAndroidQOrLater()){
                                    val isPending = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)) == 1
                                    // A pending row is published by clearing IS_PENDING, and the
                                    // MIME type and EXIF orientation are written with it.
                                    if(isPending) {
                                        val cv = ContentValues(3).apply {
                                            this.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                                            this.put(MediaStore.MediaColumns.IS_PENDING, 0)
                                        }
                                        var orientation = 0
                                        try {
                                            val exif = ExifInterface(file)
                                            orientation = exif.getAttributeInt(
                                                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                                            // EXIF codes map to degrees: ROTATE_90 gives 90, while
                                            // a normal, flipped, transposed or missing tag gives
                                            // 0.
                                            orientation = when (orientation) {
                                                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                                                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                                                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                                                else -> 0
                                            }
                                            // Added only when EXIF reads cleanly; on failure the
                                            // orientation column is left out.
                                            cv.put(MediaStore.MediaColumns.ORIENTATION, orientation)
                                        }catch (e:Throwable){
                                            e.printStackTrace()
                                        }
                                        try {
                                            // An update failure is only printed; contentUri stays
                                            // set, so this row is still returned.
                                            contentResolver.update(contentUri!!, cv, null, null)
                                        }catch (e:Throwable){
                                            e.printStackTrace()
                                        }
                                    }
                                }
                            }
                        }
            } catch (ignored: Throwable) {
                // Any query failure leaves contentUri null, so the insert below runs.
                ignored.printStackTrace()
            }


            // With no existing row, a new one is inserted that points at the file through DATA; a
            // failed insert leaves contentUri null.
            if (contentUri == null) {
                val cv = ContentValues(3)
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                cv.put(MediaStore.MediaColumns.DATA, file.absolutePath)

                var orientation = 0
                try {
                    val exif = ExifInterface(file)

                    orientation = exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                    orientation = when (orientation) {
                        ExifInterface.ORIENTATION_ROTATE_180 -> 180
                        ExifInterface.ORIENTATION_ROTATE_90 -> 90
                        ExifInterface.ORIENTATION_ROTATE_270 -> 270
                        else -> 0
                    }
                    cv.put(MediaStore.MediaColumns.ORIENTATION, orientation)
                }catch (e:Throwable){
                    e.printStackTrace()
                }

                try {
                    contentUri = contentResolver.insert(UtilsCommon.getImagesContentUri(), cv)
                }catch (e:Throwable){
                    e.printStackTrace()
                }
            }
            scannedUri = contentUri
            hasUri = !UtilsCommon.isEmpty(scannedUri)
        }

        if (hasUri) {
            // With a Uri, face-finding work is queued with APPEND, so it runs after any work
            // already queued.
            FaceFinderService.enqueue(appContext, -1, ExistingWorkPolicy.APPEND)
        } else {
            // Without a Uri, the system scanner is asked by broadcast and null is returned.
            val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file))
            appContext.sendBroadcast(scanIntent)
        }

        return scannedUri
    }

    override fun onMediaScannerConnected() {
        // A null MIME type lets the scanner infer the type from the file extension.
        connection.scanFile(file.absolutePath, null)
    }

    override fun onScanCompleted(path: String?, uri: Uri?) {
        // Stored before signalling so the loop condition sees it; uri is null when the scan
        // failed.
        scannedUri = uri
        disconnect()
        lock.withLock { scanCondition.signal() }
    }

    interface OnScanCompletedListener {
        fun onScanSucceeded(file: File, uri: Uri)

        fun onScanFailed(file: File)
    }

    companion object {
        private val LOG_TAG = UtilsCommon.getTag(MediaFileScanner::class.java.simpleName)
        /**
         * 120000 ms.
         */
        private val DEFAULT_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(2)

        /** Pass as the timeout to wait the default two minutes. */
        const val DEFAULT = 0L
    }
}
