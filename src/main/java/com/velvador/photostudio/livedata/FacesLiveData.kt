package com.velvador.photostudio.livedata

import com.velvador.photostudio.db.CompatCursor
import com.velvador.photostudio.db.DbImpl
import com.velvador.photostudio.db.FacesSource
import kotlin.reflect.KProperty0

/**
 * Media ids of the images in which the face finder found a face, newest first.
 */
class FacesLiveData(private val database: DbImpl) : CompatCursorLiveData<LongArray>(database.context) {

    override fun createCursor(): CompatCursor {
        val cursor = database.readableDatabase.query(
            "face", arrayOf("_id"), "face_detection = ?", arrayOf("1"),
            null, null, "datetaken DESC, date_modified DESC"
        )
        return CompatCursor(cursor, appContext.contentResolver, FacesSource.faceUri)
    }

    override fun buildData(cursor: CompatCursor, isActive: KProperty0<Boolean>): LongArray? =
        MediaAlbumLiveData.readIds(cursor, isActive)
}
