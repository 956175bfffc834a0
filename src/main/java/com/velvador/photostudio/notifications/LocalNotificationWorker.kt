/*
 * WorkManager job that reads its application context and input data, then reports success without
 * doing anything else; its TAG is derived from the class.
 */
package com.velvador.photostudio.notifications

import android.content.Context
import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.velvador.photostudio.utils.KtUtils

class LocalNotificationWorker(context: Context, workerParams: WorkerParameters) : Worker(context, workerParams) {
    override fun doWork(): Result {
        val context: Context = applicationContext
        val data: Data = inputData

        return Result.success()
    }

    companion object {
        @JvmField
        val TAG = KtUtils.getTag2(LocalNotificationWorker::class)
    }
}
