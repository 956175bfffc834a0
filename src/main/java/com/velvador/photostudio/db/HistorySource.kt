/*
 * Stores templates and compositions in a history_models table, deletes their rows, and notifies
 * observers of historyUri after each change. Both operations run on Dispatchers.Default through
 * the singleton. Rows are matched on the model id together with a type code that separates
 * compositions from plain templates. A put reads the existing new_count, then writes a replacement
 * row with the count incremented, the current UTC timestamp and a cleared hidden flag. For a
 * composition, the row also holds a JSON serialisation in data.
 */
package com.velvador.photostudio.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.Log

import com.velvador.photostudio.models.CompositionModel
import com.velvador.photostudio.models.CompositionModelToDoc
import com.velvador.photostudio.models.TemplateModel
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.photostudio.utils.singleton.SingletonHolder1

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class HistorySource(
    context: Context
) {
    companion object : SingletonHolder1<HistorySource,
            Context>(::HistorySource) {
        private val tag: String = KtUtils.getTag2(HistorySource::class)
        val historyUri: Uri = Utils.buildContentUri("history")

        /**
         * Codes written to the type column, so an id is always looked up together with its type.
         */
        val templateType = 1
        val compositionType = 2

        @JvmStatic
        fun deleteAsync(context: Context, templateModel: TemplateModel) {
            GlobalScope.launch(Dispatchers.Default) {
                getInstance(context).run {
                    val type = if (templateModel is CompositionModel)
                        compositionType else templateType

                    // Deletes only the row matching both id and type, and the change notification
                    // below is sent even when no row was deleted.
                    database.writableDatabase.delete(
                        "history_models",
                        "_id == ? and type == ?", arrayOf(
                            templateModel.id.toString(),
                            type.toString()
                        )
                    )

                    mContext.contentResolver
                        .notifyChange(historyUri, null)
                }
            }
        }

        @JvmStatic
        fun putAsync(context: Context, templateModel: TemplateModel) {
            GlobalScope.launch(Dispatchers.Default) {
                getInstance(context).run {
                    val isComposition = templateModel is CompositionModel
                    val type = if (isComposition)
                        compositionType else templateType

                    val db = database.writableDatabase
                    // Keeps the count read and the replacing insert inside one transaction, so the
                    // increment works on the value just read.
                    db.beginTransaction()
                    val inserted = try {

                    // A missing row or a null cursor gives 0, so a first put stores new_count 1,
                    // and a row holding 4 becomes 5.
                    val oldCount = db.query(
                        "history_models",
                        arrayOf("new_count"),
                        "_id == ? and type == ?",
                        arrayOf(templateModel.id.toString(), type.toString()),
                        null, null, null
                    )
                        ?.use {
                            if (it.moveToFirst()) it.getInt(
                                0
                            )
                                .also {
                                    tag put "putComboOrTemplate oldCount=$it"
                                } else 0
                        } ?: 0

                    val cv = ContentValues(5)
                    cv.put("_id", templateModel.id)
                    cv.put("type", type)
                    cv.put("new_count", oldCount + 1)
                    cv.put(
                        "date",
                        DbHelper.utcTimestamp()
                    )
                    if (isComposition) {
                        try {
                            val data: String = CompositionModelToDoc
                                .toJsonDoc(mContext, templateModel as CompositionModel)

                            cv.put(
                                "data",
                                data
                            )
                        } catch (t: Throwable) {
                            Log.w(tag, "serialize failed", t)
                            AnalyticsUtils.reportException(t, mContext)
                            // Returning here still runs the finally block, which ends the
                            // transaction without marking it successful, so nothing is written and
                            // observers are not notified.
                            return@launch
                        }
                    }
                    cv.put("is_hidden", 0)

                        // CONFLICT_REPLACE replaces any conflicting row, so the whole row comes
                        // from cv, including is_hidden set back to 0.
                        db.insertWithOnConflict("history_models", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
                            .also { db.setTransactionSuccessful() }
                    } finally {
                        db.endTransaction()
                    }
                    // insertWithOnConflict returns -1 on failure, so observers are notified only
                    // after a row was written.
                    if (inserted != -1L) mContext.contentResolver
                        .notifyChange(historyUri, null)
                }
            }
        }
    }

    /**
     * The singleton holds the application context, so it keeps no reference to an activity.
     */
    private val mContext: Context = context.applicationContext

    val database: DbImpl = DbImpl.getInstance(context)
}
