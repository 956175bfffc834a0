/*
 * Creates camera output files and copies media files into MediaStore. createPhotoFile picks a file
 * in the app temp dir on Android Q or later, without write permission, or when external storage is
 * unmounted, and otherwise a file under DCIM/PhotoLab. Both paths take their names from
 * generateFileTimestamp, which keeps the last time and a counter in the shared FILE_NAMER so that
 * names made within one second differ. insertMediaFile inserts a row, copies the bytes through the
 * resolver, and on Q or later holds the row pending until the copy ends.
 */
package com.velvador.photostudio.utils

import android.Manifest
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import androidx.exifinterface.media.ExifInterface

import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.stickers.utils.MimeUtils
import com.velvador.stickers.utils.UtilsCommon

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object MediaStoreHelper {

    val FILE_NAMER = ImageFileNamer("yyyyMMdd_HHmmss")

    @Throws(IOException::class)
    fun createPhotoFile(context: Context): File {

        val externalStorageMounted = UtilsCommon.isExternalStorageMounted()
        val missingWriteStoragePermission = UtilsCommon.isAndroidMOrLater() &&
                context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED

        val photoFile: File
        if (UtilsCommon.isAndroidQOrLater() || missingWriteStoragePermission
                || !externalStorageMounted) {

            val filename = "temp_camera_internal_" + generateFileTimestamp() + ".jpg"
            photoFile = File(UtilsCommon.getTempDir(context), filename)
        } else {
            val timestamp = MediaStoreHelper.generateFileTimestamp()
            val filename = "PhotoLab" + timestamp + ".jpg"
            val outputDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "PhotoLab")
            // mkdirs can fail when the directory appeared meanwhile, so isDirectory is checked
            // again. A real failure is reported, and a temp-dir file is returned instead of
            // throwing.
            if (!outputDir.isDirectory && !outputDir.mkdirs() && !outputDir.isDirectory) {
                val exc = IOException("Photo file is not created.")
                AnalyticsUtils.reportException(exc, context)
                return File(UtilsCommon.getTempDir(context), "temp_camera_internal_" + generateFileTimestamp() + ".jpg")
            }
            photoFile = File(outputDir, filename)
        }
        return photoFile

    }

    // Adds a counter suffix to names made within the same second
    class ImageFileNamer(pattern: String) {
        val formatter: SimpleDateFormat = SimpleDateFormat(pattern, Locale.US)
        var lastTimeMillis = 0L
        var sequence = 0
    }

    /**
     * Two calls in the same second give T and then T_1, and a third gives T_2. The first call in a
     * new second resets sequence to 0 and returns the bare timestamp.
     */
    fun generateFileTimestamp(): String {
        val timestamp: String
        val now = System.currentTimeMillis()
        val date = Date(now)
        timestamp = FILE_NAMER.formatter.format(date)
        // Compares whole epoch seconds. lastTimeMillis is updated only when a new second starts,
        // so later calls compare against the first call of that second.
        if (now / 1000 == FILE_NAMER.lastTimeMillis / 1000) {
            ++(FILE_NAMER.sequence)
            return timestamp + "_" + FILE_NAMER.sequence
        } else {
            FILE_NAMER.lastTimeMillis = now
            FILE_NAMER.sequence = 0
        }

        return timestamp
    }

    @Throws(IOException::class)
    fun insertMediaFile(resolver: ContentResolver, file: File, name: String,
                        relativePath: String): Uri? {
        // Unknown types default to JPEG; any MIME type containing video/ goes to the video table
        // instead of the images table.
        val mimeType = MimeUtils.getMimeType(file) ?: "image/jpeg"
        val isVideo = mimeType.contains("video/")
        val cv = ContentValues()
        cv.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        var orientation = 0
        try {
            val exif = ExifInterface(file)
            orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            // EXIF codes map to degrees; a normal, flipped, transposed or missing tag gives 0, and
            // the column is skipped if EXIF cannot be read.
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

        // On Q or later the row is placed by RELATIVE_PATH and marked pending until the copy ends.
        // Before Q it points at the source file's own path through DATA.
        if (UtilsCommon.isAndroidQOrLater()) {
            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            cv.put(MediaStore.MediaColumns.IS_PENDING, 1)
        } else {
            cv.put(MediaStore.MediaColumns.DATA, file.absolutePath)
        }

        val contentUri: Uri
        if (isVideo) {
            contentUri = if (UtilsCommon.isAndroidQOrLater()) {
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            } else {
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            }
        } else {
            contentUri = UtilsCommon.getImagesContentUri()
        }

        // insert may return null; the !! below then throws inside the try, and that exception is
        // rethrown to the caller.
        val uri = resolver.insert(contentUri, cv)

        try {
            FileInputStream(file).use { `is` ->
                resolver.openOutputStream(uri!!).use { os -> UtilsCommon.copyStream(`is`, os!!) }
            }
        } catch (e: Throwable) {
            // A failed copy deletes the row on Q or later so no empty pending entry remains;
            // before Q the row stays.
            if (UtilsCommon.isAndroidQOrLater() && uri != null) {
                resolver.delete(uri, null, null)
            }
            throw e
        }

        // Clearing IS_PENDING publishes the finished item; before Q the row was never pending.
        if (UtilsCommon.isAndroidQOrLater()) {
            cv.clear()
            cv.put(MediaStore.MediaColumns.IS_PENDING, 0)
            resolver.update(uri!!, cv, null, null)
        }
        return uri
    }
}
