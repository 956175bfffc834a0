/*
 * Builds the history feed from the newest non-hidden history rows, up to limit, keeping only
 * template and composition entries in their date order. Template rows are resolved by id through
 * DbHelper. Composition rows are parsed from their JSON column and then joined with the fetched
 * template models by FeedLoader. The (id, type) order from the previous build is cached, so an
 * unchanged order reuses the earlier pairs list.
 */
package com.velvador.photostudio.livedata

import android.content.Context
import android.util.Log
import com.velvador.photostudio.client.CompositionAPI
import com.velvador.photostudio.db.CompatCursor
import com.velvador.photostudio.db.DbHelper
import com.velvador.photostudio.db.HistorySource
import com.velvador.photostudio.loaders.FeedLoader
import com.velvador.photostudio.models.DocModel
import com.velvador.photostudio.models.TemplateModel
import com.velvador.photostudio.models.TypedContent
import com.velvador.photostudio.models.gson.Helper
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import kotlin.reflect.KProperty0

class HistoryLiveData(context: Context, val limit: Int) :
    CompatCursorLiveData<List<TypedContent>>(context) {

    companion object {
        private val TAG = KtUtils.getTag2(HistoryLiveData::class)
    }

    override fun createCursor(): CompatCursor {
        val source = HistorySource.getInstance(appContext)
        val db = source.database.readableDatabase
        // Columns are read by position below: 0 is _id, 1 is type and 2 is the JSON data. "$limit"
        // becomes the SQL LIMIT, so a limit of 20 yields at most 20 rows.
        val cursor = db.query(
            "history_models",
            arrayOf("_id", "type", "data"),
            "is_hidden != 1", null, null, null,
            "date DESC",
            "$limit"
        )
        // The history URI passed here is what the base class observer is registered against for
        // reloads.
        return CompatCursor(cursor, appContext.contentResolver, HistorySource.historyUri)
    }

    /**
     * Holds the ordered (row id, type) pairs from the previous buildData call, for comparison with
     * the next one.
     */
    private var cachedPairs: ArrayList<Pair<Int, Int>>? = null

    @Suppress("JoinDeclarationAndAssignment", "RedundantNullableReturnType")
    override fun buildData(cursor: CompatCursor, isActive: KProperty0<Boolean>): List<TypedContent>? {

        var items: ArrayList<TypedContent>? = null

        if (cursor.moveToFirst()) {

            var pairs = ArrayList<Pair<Int, Int>>()

            val templateIds = ArrayList<Int>()
            val combos = ArrayList<CompositionAPI.Doc>()

            // Rows of any other type, and compositions whose JSON fails to parse, hit continue
            // before pairs.add, so they are left out of the result.
            do {
                val id = cursor.getInt(0) // ColumnHistory._id
                val type = cursor.getInt(1) //ColumnHistory.TYPE

                when (type) {
                    HistorySource.templateType -> {
                        templateIds.add(id)
                    }
                    HistorySource.compositionType -> {
                        val json = cursor.getString(2)
                        val doc = try {
                            Helper.getConfigGson()
                                .fromJson<CompositionAPI.Doc>(
                                    json,
                                    CompositionAPI.Doc::class.java
                                )
                        } catch (err: Throwable) {
                            AnalyticsUtils.reportException(err, appContext)
                            Log.w(TAG, "Deserialize combo failed $json", err)
                            null
                        }
                        doc ?: continue
                        combos.add(doc)
                    }
                    else -> continue
                }
                pairs.add(id to type)
            } while (cursor.moveToNext())

            val templates = HashMap<Int, TemplateModel>()
            val helper = DbHelper.getInstance(appContext)
            helper.fetchTemplateModels(templateIds.toIntArray(), templates)
            templateIds.size
            templates.size

            val comboMap: Map<Int, TypedContent> = if (combos.isEmpty()) {
                emptyMap()
            } else {
                FeedLoader.joinTemplateModels(appContext, templates, combos, true)
                combos.map { doc ->
                    val id = doc.id.toInt()
                    val model = DocModel(doc)
                    id to model
                }.toMap()
            }

            // extra code to retain previous list object of it its equal to prev list!
            run {
                val oldPairs = cachedPairs ?: return@run
                // If the order is unchanged, for example [(5, template), (3, composition)] both
                // times, the cached list replaces the new one; its contents are identical either
                // way.
                val sameAsPrev = oldPairs.size == pairs.size && oldPairs.toList() == pairs.toList()
                if (sameAsPrev) {
                    pairs = oldPairs
                }
            }
            cachedPairs = pairs

            items = ArrayList<TypedContent>(pairs.size)

            // Entries whose model was not found in templates or comboMap are skipped, so items can
            // be shorter than pairs.
            pairs.forEach { (id, type) ->
                val content = when (type) {
                    HistorySource.templateType -> {
                        templates[id]
                    }
                    HistorySource.compositionType -> {
                        comboMap[id]
                    }
                    else -> {
                        null
                    }
                } ?: return@forEach

                items.add(content)
            }
        }
        // This is null when the query returned no rows, and the base class posts that null as is.
        return items
    }

}
