package com.velvador.photostudio.notifications

import android.content.Context
import android.util.Log
import com.google.android.gms.common.util.zzb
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

    private var lastResultData: ProcessingResultData? = null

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
        val TAG = KtUtils.getTag(LocalNotificationHelper::class)
    }
}
