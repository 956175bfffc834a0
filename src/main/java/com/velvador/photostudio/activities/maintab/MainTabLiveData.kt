/*
 * Loads one tab row by id as a Tab, through the CompatCursorLiveData base, which runs createCursor
 * and then buildData on the result.
 */
package com.velvador.photostudio.activities.maintab

import android.content.Context
import com.velvador.photostudio.db.`ColumnIndex$Tab`
import com.velvador.photostudio.db.CompatCursor
import com.velvador.photostudio.db.DbHelper
import com.velvador.photostudio.livedata.CompatCursorLiveData
import com.velvador.photostudio.models.Tab
import kotlin.reflect.KProperty0

class MainTabLiveData(context: Context, val tabId: Int) : CompatCursorLiveData<Tab>(context) {

    override fun createCursor(): CompatCursor {
        return DbHelper.getInstance(appContext).queryTab(tabId)
    }

    override fun buildData(cursor: CompatCursor, isActive: KProperty0<Boolean>): Tab? {
        // An empty cursor, such as for an unknown tab id, yields null rather than a Tab.
        val data: Tab? = if (!cursor.moveToFirst()) {
            null
        } else {
            val columnIndex = `ColumnIndex$Tab`(cursor)
            Tab(appContext, cursor, columnIndex)
        }
        return data
    }

}
