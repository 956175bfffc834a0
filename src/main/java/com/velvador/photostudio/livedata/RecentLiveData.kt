package com.velvador.photostudio.livedata

import com.velvador.photostudio.db.`ColumnIndex$RecentPublic`
import com.velvador.photostudio.db.CompatCursor
import com.velvador.photostudio.db.DbImpl
import com.velvador.photostudio.db.RecentImageSource
import com.velvador.photostudio.models.RecentData
import kotlin.reflect.KProperty0

/**
 * The visible recent images, newest first: all of them when iws is null, else those chosen from
 * that photo chooser tab; at most limit rows when limit is given.
 */
class RecentLiveData(
    private val database: DbImpl,
    @JvmField var iws: String?,
    @JvmField val limit: Int?
) : CompatCursorLiveData<MutableList<RecentData>>(database.context) {

    override fun createCursor(): CompatCursor {
        val selection = if (iws == null) "is_hidden = 0" else "is_hidden = 0 AND iws = ?"
        val args = if (iws == null) null else arrayOf(iws)
        val cursor = database.readableDatabase.query(
            "recent", RecentImageSource.PROJECTION, selection, args,
            null, null, "date DESC", limit?.toString()
        )
        return CompatCursor(cursor, appContext.contentResolver, RecentImageSource.recentUri)
    }

    /** Loads again, for example after iws was changed. */
    fun reload() {
        loadData()
    }

    override fun buildData(cursor: CompatCursor, isActive: KProperty0<Boolean>): MutableList<RecentData>? {
        val items = ArrayList<RecentData>(cursor.count)
        val index = `ColumnIndex$RecentPublic`(cursor)
        while (cursor.moveToNext() && isActive.get()) {
            items.add(RecentData(cursor, index))
        }
        return items
    }
}
