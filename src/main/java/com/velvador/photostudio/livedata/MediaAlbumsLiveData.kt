package com.velvador.photostudio.livedata

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import com.velvador.photostudio.db.CompatCursor
import com.velvador.photostudio.models.AlbumData
import com.velvador.stickers.utils.UtilsCommon
import kotlin.reflect.KProperty0

/**
 * The albums of the device images for the album picker: first "all photos" (MAGIC_ALL_NAME), then
 * each album in order of its newest image. Each carries its image count and newest image.
 */
class MediaAlbumsLiveData(context: Context) : CompatCursorLiveData<Array<AlbumData>>(context) {

    companion object {
        const val ALL_NAME = "MAGIC_ALL_NAME"
    }

    override fun createCursor(): CompatCursor? = MediaAlbumLiveData.queryImages(
        appContext, arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME), null, null
    )

    override fun buildData(cursor: CompatCursor, isActive: KProperty0<Boolean>): Array<AlbumData>? {
        val imagesUri = UtilsCommon.getImagesContentUri()
        val albums = LinkedHashMap<String, AlbumData>()
        var all: AlbumData? = null
        while (cursor.moveToNext()) {
            if (!isActive.get()) return null
            val imageUri = ContentUris.withAppendedId(imagesUri, cursor.getLong(0))
            if (all == null) all = AlbumData(ALL_NAME, false, 0, imageUri)
            all.count++
            val name = cursor.getString(1) ?: continue
            val album = albums.getOrPut(name) { AlbumData(name, false, 0, imageUri) }
            album.count++
        }
        return if (all == null) emptyArray() else arrayOf(all) + albums.values.toTypedArray()
    }
}
