/*
 * Reports dismissed notifications to analytics. createDeleteIntent packs the notification_deleted
 * action and three string extras into a broadcast PendingIntent. When the notification is deleted,
 * onReceive reads the same keys back and sends a push_deleted event with them plus a foreground
 * flag, so the action and keys must match in both methods.
 */
package com.velvador.photostudio.broadcasts

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.velvador.analytics.vmanalytics.EventParams
import com.velvador.analytics.vmanalytics.VMAnalyticManager
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper
import com.velvador.stickers.utils.UtilsCommon

class NotificationDeleteReceiver : BaseBroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Runs before the action check, so it sees every intent, not only deletions.
        UtilsCommon.processIntent(context, intent)
        if ("notification_deleted" != intent.action) {
            return
        }
        val isAppInForeground = !AnalyticsWrapper.getInstance(context).canSendEvent()
        val v1: String? = intent.getStringExtra("v1")
        val v2: String? = intent.getStringExtra("v2")
        val notifAction: String? = intent.getStringExtra("notif_action")
        val manager: VMAnalyticManager = AnalyticsWrapper.getAnalyticManager(context)
        val builder = EventParams.builder()
        builder.add("isAppInForeground", isAppInForeground)
        builder.add("v1", v1)
        builder.add("v2", v2)
        builder.add("action", notifAction)
        manager.sendEvent("push_deleted", builder.params, false)
    }

    companion object {

        @JvmField
        val TAG = KtUtils.getTag2(NotificationDeleteReceiver::class)

        @JvmStatic
        fun createDeleteIntent(context: Context, requestCode: Int, v1: String?, v2: String?, notifAction: String?): PendingIntent? {
            // Returns null in a restricted context, so callers must cope with having no delete
            // intent.
            if (UtilsCommon.isRestrictedContext(context)) return null
            val intent = Intent(context, NotificationDeleteReceiver::class.java)
            intent.action = "notification_deleted"
            intent.putExtra("v1", v1)
            intent.putExtra("v2", v2)
            intent.putExtra("notif_action", notifAction)
            // Extras are not part of PendingIntent identity, so notifications sharing a
            // requestCode share one intent.
            return PendingIntent.getBroadcast(context, requestCode, intent, Utils.getPendingIntentFlag())
        }
    }
}
