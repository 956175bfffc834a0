/*
 * Cancels an OkHttp Call or closes a Response once a fixed delay has passed, unless cancelled
 * first. Each constructor fills exactly one of call and response and leaves the other null. start
 * launches a coroutine on GlobalScope that sleeps for timeoutMs and then acts, and cancel stops
 * that coroutine.
 */
package com.velvador.photostudio.utils.network

import com.velvador.photostudio.utils.KtUtils
import com.velvador.stickers.utils.UtilsCommon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Response

class OkHttpTimeoutCoroutine {
    companion object {
        val TAG = KtUtils.getTag2(OkHttpTimeoutCoroutine::class)
    }

    val call: Call?
    val response: Response?
    val timeoutMs: Long
    /**
     * Null until start runs, and set back to null by cancel.
     */
    var job: Job? = null

    constructor(
        call: Call,
        timeoutMs: Long,
    ) {
        this.call = call
        response = null
        this.timeoutMs = timeoutMs
    }

    constructor(
        response: Response,
        timeoutMs: Long,
    ) {
        call = null
        this.response = response
        this.timeoutMs = timeoutMs
    }

    fun cancel() {
        // Cancelling during delay makes delay throw, so neither the call nor the response is
        // touched.
        job?.cancel()
        job = null
    }

    fun start() {
        job =
            GlobalScope.launch(Dispatchers.Default) {
                delay(timeoutMs)
                // Cancel the request once the timeout has passed
                if (isActive) {
                    call?.cancel()
                    UtilsCommon.closeQuietly(response)
                }
            }
    }
}
