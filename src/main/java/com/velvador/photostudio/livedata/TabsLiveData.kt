/*
 * Loads every tab that is not an in-app promo, in _order sequence. It keeps the tabs whose rules
 * match the given tab type and drops later tabs that repeat a non-empty unique key. The cursor is
 * tied to the tabs URI, so changes there trigger a reload.
 */
package com.velvador.photostudio.livedata

import android.content.Context
import android.text.TextUtils
import com.velvador.photostudio.db.`ColumnIndex$Tab`
import com.velvador.photostudio.db.CompatCursor
import com.velvador.photostudio.db.DbHelper
import com.velvador.photostudio.models.Tab
import com.velvador.stickers.utils.UtilsCommon
import kotlin.reflect.KProperty0

open class TabsLiveData(context: Context, private val tabType : String?) :
    CompatCursorLiveData<List<Tab>>(context) {

    override fun createCursor(): CompatCursor {
        val helper = DbHelper.getInstance(appContext)
        val db = helper.dbImpl.readableDatabase
        val cursor = db.query(
            "tabs",
            null, "promo_in_app!=1", null, null, null,
            "_order"
        )
        return CompatCursor(cursor, helper.context.contentResolver,
            DbHelper.tabUri)
    }

    @Suppress("JoinDeclarationAndAssignment", "RedundantNullableReturnType")
    override fun buildData(cursor: CompatCursor, isActive: KProperty0<Boolean>): List<Tab>? {

        var tabs: ArrayList<Tab>? = null

        if (cursor.moveToFirst()) {
            // Capacity is the full row count, though filtering can leave fewer tabs.
            tabs = ArrayList<Tab>(cursor.count)

            val tempUniqueKeys = HashSet<String?>()
            val index = `ColumnIndex$Tab`(cursor)
            do {
                val tab = Tab(appContext, cursor, index)
                if (tab.matchRules(appContext, tabType).not()) continue
                val tag = UtilsCommon.TAG
                // Tabs with an empty key are always kept. Among tabs that share a key, only the
                // first in _order survives: keys a, b, a keep the first two tabs.
                if (TextUtils.isEmpty(tab.uniqueKey) || tempUniqueKeys.add(tab.uniqueKey)) {
                    tabs.add(tab)
                } else {
                    continue
                }
            } while (cursor.moveToNext())

        }

        // This is null when the query returns no rows.
        return tabs
    }

}
