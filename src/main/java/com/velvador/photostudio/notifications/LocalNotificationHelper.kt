package com.velvador.photostudio.notifications

import android.app.PendingIntent
import android.content.Context
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.velvador.photostudio.utils.NotificationUtils
import com.velvador.photostudio.utils.Utils
import com.velvador.photostudiopro.R
import com.velvador.stickers.utils.UtilsCommon
import com.velvador.photostudio.utils.zzb
import com.velvador.photostudio.PhotoLab
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.singleton.SingletonHolder1
import unnamed.PauseTask
import unnamed.ResumeTask

/**
 * The constructor is private, so instances come only from the companion object.
 */
class LocalNotificationHelper private constructor(context: Context) {
    /**
     * Holds the application context rather than the one passed in, so a long-lived helper keeps no
     * Activity alive.
     */
    private val appContext: Context = context.applicationContext
    /**
     * Declared above init because properties initialise in order, and init needs both tasks
     * already created.
     */
    val resumeTask: Runnable = ResumeTask(this)
    val pauseTask: Runnable = PauseTask(this)

    init {
        // Register the tasks with the application only once
        if (!PhotoLab.startupRunnables.contains(resumeTask)) {
            PhotoLab.startupRunnables += resumeTask
        }

        if (!PhotoLab.idleRunnables.contains(pauseTask)) {
            PhotoLab.idleRunnables += pauseTask
        }
    }

    /** The last finished processing, for the notification that tells of it. */
    var lastResultData: ProcessingResultData? = null

    /**
     * Tells of the last finished processing with a notification, when the app is in the
     * background and the user allows notifications. A tap opens the app.
     */
    fun showIfAllowed() {
        val data = lastResultData ?: return
        if (!UtilsCommon.isAppInBackground(appContext)) return
        val manager = NotificationManagerCompat.from(appContext)
        if (!manager.areNotificationsEnabled()) return
        val launch = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName) ?: return
        val pendingIntent = PendingIntent.getActivity(appContext, 0, launch, Utils.getPendingIntentFlag())
        val notification = NotificationUtils.createChannelBuilder(appContext, "processing", R.string.processing_notification_channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(appContext.applicationInfo.loadLabel(appContext.packageManager))
            .setContentText(data.templateModel.title)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        try {
            manager.notify(TAG, 0, notification)
        } catch (e: SecurityException) {
            Log.w(TAG, "notification not allowed", e)
        }
        lastResultData = null
    }

    fun skipForProUser(reason: String, data: ProcessingResultData) {
        try {
            Log.i(TAG, "skip: PRO user")
            return
        } catch (e: Throwable) {
            e.printStackTrace()
            zzb.g1(e)
            return
        }
    }

    companion object : SingletonHolder1<LocalNotificationHelper, Context>(::LocalNotificationHelper) {
        @JvmField
        val TAG = KtUtils.getTag2(LocalNotificationHelper::class)
    }
}
