package com.velvador.photostudio.services

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Runs one tracked job per session of type T and shows a notification while it runs. A newer
 * session takes ownership from the older one.
 */
abstract class FgService<T>(context: Context) {

    val appContext: Context = context.applicationContext

    /** The application context, as the services name it. */
    val context: Context
        get() = appContext

    protected val notificationManager = NotificationManagerCompat.from(context)

    @Volatile
    var session: T? = null
        protected set

    @Volatile
    var job: Job? = null

    abstract fun notificationId(): Int

    /**
     * @return `true` if there are same service task
     */
    fun isCurrentSession(data: T?): Boolean {
        // Sessions match by equals; a null argument never matches.
        val booleanValue = data != null && data.equals(session)
        return booleanValue
    }

    fun isActive(data: T?): Boolean {
        val currentJob = job
        val isRunning = isCurrentSession(data) && currentJob != null && currentJob.isActive
        "isActive=" + isRunning + ' ' + session + "<->" + data + ' ' + currentJob?.isActive
        return isRunning
    }

    @OptIn(InternalCoroutinesApi::class)
    fun runAsync(
        session: T,
        notification: Notification,
        threadName: String,
        cancelPrevious: Boolean,
        block: suspend CoroutineScope.() -> Unit
    ) {
        val currentJob = job
        "runAsync " + this.session + " -> " + session
        // The session is replaced before launch. An older job's completion handler then sees a
        // different session, or for an equal session a different job, and does not stop this one.
        this.session = session

        notificationManager.notify(notificationId(), notification)
        val newJob = GlobalScope.launch(Dispatchers.Default + CoroutineName(threadName)) {
            "invoke " + this@FgService.session + " -> " + session
            block()
        }
        // With invokeImmediately, the handler runs at once if the job already finished. It calls
        // stopSelf only while this session and this job are still current (job still holds the
        // previous one until this job is set below).
        newJob.invokeOnCompletion(onCancelling = false, invokeImmediately = true) { _ ->
            "invokeOnCompletion checkSession " + this@FgService.session + " -> " + session
            if (isCurrentSession(session) && (job === newJob || job === currentJob)) {
                stopSelf()
            }
        }
        this.job = newJob

        // The previous job is cancelled only after the new session and job are set, so its
        // completion leaves the new notification alone.
        if (cancelPrevious && currentJob != null && currentJob.isActive) {
            "currentJob cancel " + this.session + " -> " + session
            currentJob.cancel()
        }
    }

    /**
     * Runs block off the main thread, outside the session and its notification.
     */
    fun executeAsync(block: suspend CoroutineScope.() -> Unit): Job {
        return GlobalScope.launch(Dispatchers.Default, block = block)
    }

    /**
     * Cancels the notification and the running job and clears job; session is kept.
     */
    fun stopSelf() {
        "stopSelf " + session
        notificationManager.cancel(notificationId())
        val mJob = job
        if (mJob != null && mJob.isActive) {
            mJob.cancel()
            "stopSelf cancel mJob " + session
        }
        job = null
    }

    fun stopSession(data: T) {
        if (isCurrentSession(data)) {
            stopSelf()
        }
    }
}
