/*
 * Keeps a list of blocked user ids in shared preferences as a comma-separated string and answers
 * whether a user or a document's author is blocked. One instance, obtained through the companion's
 * getInstance, parses the stored list once when it is constructed. The companion helpers query
 * that in-memory list and can strip blocked documents out of a mutable list in place. putAsync
 * writes a new list to preferences on a single-thread dispatcher, but it does not change
 * blockedUserIds, which is a var that callers can reassign.
 */
package com.velvador.photostudio.db

import android.content.Context
import android.content.SharedPreferences

import com.velvador.photostudio.client.CompositionAPI
import com.velvador.photostudio.client.Profile
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.photostudio.utils.singleton.SingletonHolder1

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BlockedUserSource(context: Context) {
    companion object : SingletonHolder1<BlockedUserSource, Context>(::BlockedUserSource) {
        private val tag = KtUtils.getTag2(BlockedUserSource::class)

        // The current user is never treated as blocked.
        @JvmStatic
        fun isUserBlocked(context: Context, userId: Int): Boolean {
            return Profile.getUserId(context) != userId &&
                    getInstance(context).blockedUserIds.contains(userId)
        }

        fun isDocBlocked(context: Context, doc: CompositionAPI.Doc): Boolean {
            // A document with no user or no uid is never treated as blocked.
            val userId = doc.user?.uid
            return userId != null && isUserBlocked(
                context,
                userId
            )
        }

        fun removeBlockedUsers(context: Context, docs: MutableList<CompositionAPI.Doc>) {
            // Filters the caller's list in place, and each document costs one linear scan of the
            // blocked id list.
            docs.removeAll {
                isDocBlocked(
                    context,
                    it
                )
            }
        }
    }

    /**
     * Private preferences file, so only this app reads or writes the stored list.
     */
    val prefs: SharedPreferences = context.getSharedPreferences("blocked_user_source", Context.MODE_PRIVATE)

    /**
     * With parallelism limited to 1, the write coroutines run one at a time, so two commits never
     * overlap.
     */
    private val writeDispatcher = Dispatchers.Default.limitedParallelism(1)

    /**
     * A stored "3,17" becomes [3, 17], and a missing key gives an empty list. Any entry that toInt
     * rejects throws a NumberFormatException, which the catch below handles.
     */
    var blockedUserIds = try {
        prefs
            .getString("users", null)
            ?.split(",")
            ?.map { it.toInt() }
            ?: emptyList()
    } catch (e: Throwable) {
        // A corrupt stored value is reported, and the source starts with no blocked users instead
        // of failing construction.
        e.printStackTrace()
        AnalyticsUtils.reportException(
            e,
            context
        )
        emptyList()
    }.also {
        tag put "loaded: $it"
    }

    fun putAsync(copyArray: List<Int>) {
        // [3, 17] is stored as "3,17". commit() blocks, but only the background dispatcher thread
        // waits for the disk write.
        GlobalScope.launch(writeDispatcher) {
            prefs.edit()
                .putString(
                    "users", copyArray
                        .joinToString(",")
                )
                .commit()
            tag put "commit: $copyArray"
        }
    }

}
