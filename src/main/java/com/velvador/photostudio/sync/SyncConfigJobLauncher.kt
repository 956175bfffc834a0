/*
 * Runs config syncs one after another in background coroutines. Each launch waits for the previous
 * job, fetches config through SyncConfigService, and wraps the result in a ConfigLoadingEndEvent.
 * The event goes first to a PhotoLab context on the main thread, then to the EventBus. The
 * companion holder supplies one shared instance.
 */
package com.velvador.photostudio.sync

import android.content.Context
import com.velvador.photostudio.PhotoLab
import com.velvador.photostudio.events.ConfigLoadingEndEvent
import com.velvador.photostudio.utils.singleton.SingletonHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class SyncConfigJobLauncher {

    /**
     * Holds the latest launch, so the next launch can chain onto it.
     */
    var job: Job? = null

    fun launchJob(context: Context, caller: String?, startTime: Long) {
        val oldJob = job
        job = CoroutineScope(Dispatchers.Default).launch {
            internalLaunchJob(oldJob, context, caller, startTime)
        }
    }

    private suspend fun CoroutineScope.internalLaunchJob(
        oldJob: Job?,
        context: Context,
        caller: String?,
        startTime: Long
    ) {
        // Let a still running sync finish before starting the next one
        oldJob?.let { if (it.isActive) it.join() }

        val configFetchResult = SyncConfigService.fetchConfig(context, caller, startTime)

        // A null fetch result gives a null first value and false.
        val event = ConfigLoadingEndEvent(configFetchResult?.first, configFetchResult?.second ?: false)
        when (context) {
            is PhotoLab -> withContext(Dispatchers.Main) { context.onConfigLoadingEnd(event) }
        }

        // The EventBus post is skipped if this coroutine was cancelled in the meantime.
        if (isActive) {
            EventBus.getDefault().post(event)
        }
    }

    companion object : SingletonHolder<SyncConfigJobLauncher>(::SyncConfigJobLauncher)
}
