/*
 * Helpers that run work off the main thread and pass results back, mostly through coroutines.
 * executeAsyncOnLifecycle hands off to executeAsync with the owner's lifecycleScope. That runs the
 * task on Dispatchers.Default and delivers its result on Dispatchers.Main through OnPostExecute.
 * checkFileExistsOnResume repeats its file check each time the owner reaches STARTED. runAsync and
 * deleteOldLogFile launch in GlobalScope, so no screen's lifecycle cancels them. restartApp
 * relaunches the app and ends the process.
 */
package com.velvador.photostudio.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.velvador.photostudio.exceptions.ExternalStorageAbsent
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.stickers.utils.UtilsCommon
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object KtUtils {
    val TAG = getTag2(KtUtils::class)

    interface OnPostExecute<T> {
        fun onResult(result: T)
    }

    fun checkFileExistsOnResume(
        lifecycleOwner: LifecycleOwner, uri: Uri,
        onResult: OnPostExecute<Throwable?>
    ) {
        lifecycleOwner.lifecycleScope.launch {
            // The block reruns on every entry to STARTED and is cancelled on STOPPED. onResult
            // gets null if the file exists, FileNotFoundException if storage is present but the
            // file is not, and ExternalStorageAbsent otherwise.
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                val throwable = withContext(Dispatchers.IO) {
                    when {
                        File(uri.path).isFile -> null
                        UtilsCommon.isExternalStorageAvailable() -> FileNotFoundException()
                        else -> ExternalStorageAbsent()
                    }
                }

                onResult.onResult(throwable)
            }
        }
    }

    /**
     * Async background task, lifecycleOwner to handle cancellation
     */
    @JvmStatic
    fun <R> executeAsyncOnLifecycle(name: String, lifecycleOwner: LifecycleOwner,
                                    doInBackground: () -> R?,
                                    onPostExecute: OnPostExecute<R?>): Job {
        // If the owner is destroyed, lifecycleScope cancels the job, and onPostExecute is then
        // skipped.
        return executeAsync(name, lifecycleOwner.lifecycleScope, doInBackground, onPostExecute)
    }

    /**
     * Async background task, scope to handle cancellation
     */
    fun <R> executeAsync(name: String, scope: CoroutineScope,
                                 doInBackground: () -> R?,
                                    onPostExecute: OnPostExecute<R?>): Job {
        return scope.launch(Dispatchers.Default + CoroutineName(name)) {
            // doInBackground is a plain blocking call with no cancellation checks, so it runs to
            // the end even after cancellation. The switch to Main is where cancellation stops
            // delivery.
            val result: R? = doInBackground.invoke()
            withContext(Dispatchers.Main) {
                onPostExecute.onResult(result)
            }
        }
    }

    fun <T : Any> getTag2(kclass: KClass<T>): String {
        return UtilsCommon.getTag(kclass.java.simpleName)
    }

    /** Starts the app afresh: its launch screen in a new task, and this process ends. */
    @JvmStatic
    fun restartApp(context: Context?) {
        if (context == null) return
        // With no launch intent this returns quietly, and the process keeps running.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
        // Exit comes only after startActivity has returned, so the launch request is already sent.
        Runtime.getRuntime().exit(0)
    }

    @JvmStatic
    fun runAsync(runnable: Runnable) {
        GlobalScope.launch(Dispatchers.Default) { runnable.run() }
    }

    @JvmStatic
    fun deleteOldLogFile(context: Context?) {
        GlobalScope.launch {
            // Disk access waits ten seconds. Any failure is printed and reported, never rethrown.
            delay(TimeUnit.SECONDS.toMillis(10))
            withContext(Dispatchers.IO) {
                try {
                    UtilsCommon.getLogDir(context)?.let { timeLogDir ->
                        File(timeLogDir.absolutePath, "log.zip").let {
                            if (it.isFile) it.delete()
                        }
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    AnalyticsUtils.reportException(e, context)
                }
            }
        }
    }


}
