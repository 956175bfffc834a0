/*
 * Filters a list of crop models on the IO dispatcher and hands the result back on the main thread.
 * Entries whose original image is already cached in RecentImageSource, with an empty URI or an
 * existing file, are dropped. For each remaining entry the saved date is read from the recent
 * table, and if any was saved under five seconds ago the coroutine waits until five seconds have
 * passed for the newest one. The returned Job lets the caller cancel the work before the callback
 * runs.
 */
package com.velvador.photostudio.livedata

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.text.TextUtils

import androidx.core.util.Pair

import com.velvador.photostudio.db.RecentImageSource
import com.velvador.photostudio.models.CropNRotateModel
import com.velvador.photostudio.utils.KtUtils
import com.velvador.stickers.utils.UtilsCommon

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * checkList is changed in place and is the same list passed to onPostExecute, so the caller should
 * not touch it while the job runs.
 */
fun checkPhotoMultiList(onPostExecute: KtUtils.OnPostExecute<LinkedList<Pair<String, CropNRotateModel>>>, context: Context,
                        checkList: LinkedList<Pair<String, CropNRotateModel>>): Job {
    return GlobalScope.launch(Dispatchers.Main) {
        val result = withContext(Dispatchers.IO) {
            val cache = RecentImageSource.getInstance(context)
            var minTimeToWait: Long = 0
            val iterator = checkList.iterator()
            while (iterator.hasNext()) {
                val next = iterator.next()
                val cropNRotateModel = next.second
                val item = cache.getOriginalImage(cropNRotateModel.uriPair.source.uri)
                if (item != null && (Uri.EMPTY == item.uri || File(item.uri.path).isFile)) {
                    iterator.remove()
                    continue
                }
                val now = System.currentTimeMillis()
                val uri = cropNRotateModel.uriPair.source.uri
                var cursor: Cursor? = null
                // Evaluates to -1 when there is no row, the date is empty or cannot be parsed, or
                // the query fails; now minus -1 is then far above 5000, so such entries never
                // cause a wait.
                val saveMillis: Long = try {
                    val selection = "_id=?"
                    val columns = arrayOf("date")
                    val selectionArgs = arrayOf(uri.toString())
                    val database = cache.database.readableDatabase
                    cursor = database.query("recent", columns, selection, selectionArgs, null,
                            null,
                            "date DESC")
                    if (cursor != null && cursor.moveToFirst()) {
                        val dateString = cursor.getString(cursor.getColumnIndex("date"))
                        if (!TextUtils.isEmpty(dateString)) {
                            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                            // Stored date strings are read as UTC so they compare correctly with
                            // System.currentTimeMillis.
                            sdf.timeZone = TimeZone.getTimeZone("UTC")
                            val date: Date? = try {
                                sdf.parse(dateString)
                            } catch (e: Throwable) {
                                e.printStackTrace()
                                null
                            }
                            date?.time ?: -1
                        } else {
                            -1
                        }
                    } else {
                        -1
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    -1
                } finally {
                    UtilsCommon.closeSilently(cursor)
                }
                // Example: an entry saved 1200 ms ago needs 3800 ms more; across entries the
                // largest such remainder wins.
                val timeDiff = now - saveMillis
                if (timeDiff < 5000L) {
                    minTimeToWait = Math.max(5000L - timeDiff, minTimeToWait)
                }
            }
            // If every entry was removed, the result is delivered at once without waiting.
            if (!UtilsCommon.isNullOrEmpty(checkList)) {
                if (minTimeToWait > 0) {
                    // A date in the future makes timeDiff negative and the wait exceed 5000, for
                    // example -300 gives 5300, so no delay happens at all.
                    if (minTimeToWait <= 5000L) {
                        try {
                            delay(minTimeToWait)
                        } catch (t: Throwable) {
                            t.printStackTrace()
                        }
                    }
                }
            }
            checkList
        }
        // Runs on the main dispatcher, after the IO block and any delay have finished.
        onPostExecute.onResult(result)
    }
}
