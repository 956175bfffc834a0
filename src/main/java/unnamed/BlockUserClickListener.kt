/*
 * Handles the block-user confirmation dialog. On the positive button it sends a block_user
 * analytics event, adds the user id to BlockedUserSource's list and persists it, notifies the
 * feed, and finishes the activity. A non-null compositionId marks the reason as composition.
 */
package unnamed

import android.app.Activity
import android.content.DialogInterface
import com.velvador.analytics.vmanalytics.EventParams
import com.velvador.photostudio.db.BlockedUserSource
import com.velvador.photostudio.loaders.FeedLoader
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper
import com.velvador.stickers.utils.UtilsCommon
import java.util.Collections

class BlockUserClickListener(
    private val activity: Activity,
    private val blockedUserId: Int,
    private val compositionId: Long?
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if (UtilsCommon.isActivityInvalid(activity)) {
            return
        }
        when (which) {
            // Only the positive button acts; any other button leaves everything unchanged.
            DialogInterface.BUTTON_POSITIVE -> {
                val byComposition = compositionId != null
                AnalyticsWrapper.getAnalyticManager(activity).sendEvent(
                    "block_user",
                    EventParams.builder()
                        .putString("user_id", blockedUserId.toString())
                        .putObject("composition_id", compositionId)
                        .putString("reason", if (byComposition) "composition" else "user")
                        .params,
                    false
                )
                // Block this user
                val source = BlockedUserSource.getInstance(activity)
                // Duplicates are skipped: blocking 9 when the list is [5, 9] leaves it as is,
                // while blocking 12 gives [5, 9, 12]. The feed refresh and finish still run in
                // both cases.
                if (!source.blockedUserIds.contains(blockedUserId)) {
                    val list = Collections.unmodifiableList(source.blockedUserIds + blockedUserId)
                    source.blockedUserIds = list
                    source.putAsync(list)
                }
                // Update feed
                FeedLoader.notifyFeedChanged(activity)
                activity.finish()

            }
        }
    }
}
