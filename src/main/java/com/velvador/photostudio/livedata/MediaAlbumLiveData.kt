package com.velvador.photostudio.livedata

import android.content.Context
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import com.velvador.photostudio.db.CompatCursor
import com.velvador.photostudio.utils.KtUtils
import com.velvador.stickers.utils.UtilsCommon
import kotlin.reflect.KProperty0

/**
 * Media ids of the device images of one album (bucket), newest first; all images when albumId is
 * empty. Null while the images can't be read (no permission).
 */
class MediaAlbumLiveData(context: Context, @JvmField val albumId: String?) :
    CompatCursorLiveData<LongArray>(context) {

    companion object {
        private val TAG = KtUtils.getTag2(MediaAlbumLiveData::class)

        /** The device images, newest first; null while they can't be read (no permission). */
        fun queryImages(context: Context, projection: Array<String>, selection: String?, args: Array<String?>?): CompatCursor? {
            val uri = UtilsCommon.getImagesContentUri()
            val cursor = try {
                context.contentResolver.query(
                    uri, projection, selection, args,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC, " + MediaStore.Images.Media._ID + " DESC"
                )
            } catch (e: SecurityException) {
                Log.w(TAG, "no access to images", e)
                null
            } ?: return null
            return CompatCursor(cursor, context.contentResolver, uri)
        }

        /** The ids in the cursor's first column, in its order. */
        fun readIds(cursor: CompatCursor, isActive: KProperty0<Boolean>): LongArray {
            val ids = LongArray(cursor.count)
            var i = 0
            while (cursor.moveToNext() && isActive.get()) {
                ids[i++] = cursor.getLong(0)
            }
            return ids
        }
    }

    override fun createCursor(): CompatCursor? {
        val all = TextUtils.isEmpty(albumId)
        return queryImages(
            appContext, arrayOf(MediaStore.Images.Media._ID),
            if (all) null else MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?",
            if (all) null else arrayOf(albumId)
        )
    }

    override fun buildData(cursor: CompatCursor, isActive: KProperty0<Boolean>): LongArray? =
        readIds(cursor, isActive)
}
