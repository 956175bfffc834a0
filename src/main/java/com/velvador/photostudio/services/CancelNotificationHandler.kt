/*
 * Acts as a coroutine completion handler that cancels the foreground notification with the fixed
 * id below, ignoring the cause, including null.
 */
package com.velvador.photostudio.services

import androidx.core.app.NotificationManagerCompat

/**
 * Cancels the notification once the job is done.
 */
class CancelNotificationHandler(private val notificationManager: NotificationManagerCompat) :
    (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        notificationManager.cancel(FG_NOTIFICATION_ID)
    }

    companion object {
        const val FG_NOTIFICATION_ID = 1613371275
    }
}
