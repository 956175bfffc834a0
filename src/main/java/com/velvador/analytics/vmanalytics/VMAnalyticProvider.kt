/*
 * Queues analytics events, groups runs of events that share the same extra parameters into
 * batches, and sends each batch as one URL through the utilities object. logEvent gives each event
 * a number from a counter kept in shared preferences and calls flushEvents. flushEvents either
 * sends at once or schedules a coroutine for the end of the flush period. sendRequestsAsync keeps
 * a single send job running under sendLock, and that job removes events from the shared queue only
 * after a successful send. When offline, a wifi receiver triggers a retry, and drainEvents hands
 * over whatever is still queued.
 */
package com.velvador.analytics.vmanalytics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import com.velvador.analytics.vmanalytics.IVMAnalyticProvider.EventWithNum
import com.velvador.analytics.vmanalytics.IVMAnalyticProvider.VMEvent
import com.velvador.photostudio.fragments.EasterEggDialogFragment
import com.velvador.photostudio.utils.network.ServerHosts
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.utils.analytics.AnalyticsEvent
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import unnamed.StringUtils

class VMAnalyticProvider(val context: Context, val analyticsUtils: IVMAnalyticsUtils) : IVMAnalyticProvider {

    companion object {

        /**
         * Builds the next batch from the queue head while holding the queue's lock. The head's
         * extra params, minus "idfa", form the reference, and later events join only if every
         * other key matches. Example: head {timestamp, user=a, idfa=x} gives a count of 2. A next
         * event {timestamp, user=a} reaches i=2 and joins, while {timestamp, user=b} ends the
         * batch.
         */
        private fun takeBatch(provider: VMAnalyticProvider): MutableList<EventWithNum> {
            synchronized(provider.events) {
                val iterator = provider.events.iterator()
                if (!iterator.hasNext()) {
                    // An empty list is what makes the send loop in sendRequests stop.
                    return mutableListOf()
                }

                val result: ArrayList<EventWithNum> =
                    ArrayList<EventWithNum>(20)

                var item: EventWithNum = iterator.next()
                result.add(item)

                val extra = item.event.extraParams
                var extraParamsCount = extra.size
                val extraParams: HashMap<String, String> = HashMap(extraParamsCount)

                for (param in extra) {
                    // "idfa" is left out of both the reference map and the expected count, so
                    // events that differ only in it can share a request.
                    if ("idfa" == param.key) {
                        extraParamsCount--
                        continue
                    }
                    extraParams[param.key] = param.value
                }

                while (iterator.hasNext()) {
                    item = iterator.next()
                    var i = 0
                    for (param in item.event.extraParams) {
                        val key = param.key
                        // A timestamp counts as a match without comparing values, so events that
                        // differ only in time still batch together.
                        if ("timestamp" == key) {
                            ++i
                            continue
                        }
                        if ("idfa" == key) {
                            continue
                        }
                        // A key the head lacks reads as null from the map, so it fails against any
                        // non-null value and ends the batch.
                        if (!TextUtils.equals(extraParams[key], param.value)) {
                            i = -1
                            break
                        }
                        ++i
                    }
                    // An event with fewer matching keys than the head falls short of the count and
                    // is not added.
                    if (i == extraParamsCount) {
                        result.add(item)
                        // Batches hold at most 20 events, matching the list's initial capacity.
                        if (result.size >= 20)
                            break
                    } else
                        break
                }
                return result
            }
        }

        /**
         * Writes one event as indexed query parameters: event_num[i], event[i]=name, then
         * key[i]=value for each param. Values that are blank after trimming characters up to a
         * space are dropped. The rest are cut to 256 characters, or to
         * AnalyticsLimitPolicy.SOFT_LIMIT_PER_SECOND for keys starting with "data.", and are then
         * URL-encoded. Example with index 2 and screen="main":
         * "event_num[2]=…&event[2]=open&screen[2]=main".
         */
        private fun appendEventParams(
            provider: VMAnalyticProvider,
            out: StringBuilder,
            index: Int,
            eventWithNum: EventWithNum,
        ) {
            out.append("event_num[").append(index).append("]=").append(eventWithNum.timestamp)
            out.append('&')
            val event: VMEvent = eventWithNum.event
            val name = StringUtils.newBuilder("event", "[" + index.toString() + "]=").append(event.name)
            for (item in event.params) {
                val key = item.key
                val value = item.value
                val param: String? = if (TextUtils.isEmpty(value) || TextUtils.isEmpty(value.trim { it <= ' ' })) {
                    null
                } else {
                    var trimmed = value.trim { it <= ' ' }
                    var limit = 256
                    if (key != null && key.startsWith("data.")) {
                        limit = AnalyticsLimitPolicy.SOFT_LIMIT_PER_SECOND
                    }
                    if (trimmed.length > limit) {
                        trimmed = trimmed.substring(0, limit)
                    }
                    VMEvent.urlEncode(trimmed)
                }
                if (!TextUtils.isEmpty(param)) {
                    name.append('&')
                        .append(key)
                        .append("[").append(index).append("]=")
                        .append(param)
                }
            }
            // Spaces left in the name, keys or values of the event part become underscores; the
            // event_num part is appended earlier and is untouched.
            out.append(name.toString().replace(' ', '_'))
        }
    }

    /**
     * Every use in this class casts the implementation to AnalyticsWrapper, so any other
     * implementation fails with a ClassCastException as soon as flushPeriodMillis is initialised
     * during construction.
     */
    interface IVMAnalyticsUtils {
        fun canSendEvent(): Boolean

        fun isOnline(): Boolean

        @Throws(IOException::class)
        fun sendRequest(url: String): Boolean

        fun stopTerminateService()
    }

    // Key for shared preferences to count all request events
    private val PREFS_KEY_REQUEST_NUMBER = "prefs_request_number"
    private val PREFS_NAME = "VMAnalyticProv"

    /**
     * Read from preferences on first use, starting at 0. The AtomicLong gives concurrent
     * enqueueEvent calls distinct numbers.
     */
    private val requestNumber = lazy {
        //restores the last stored request number
        val sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val defNum = 0L
        val num = sharedPreferences.getLong(PREFS_KEY_REQUEST_NUMBER, defNum)

        AtomicLong(num)
    }

    /**
     * Read once at construction, for example 30 seconds gives 30000 ms. With -1, flushEvents does
     * nothing. With any value of 0 or less, only immediate sendRequestsAsync calls send, and the
     * timeout check is never true.
     */
    private val flushPeriodMillis = TimeUnit.SECONDS.toMillis(
        Settings.get((analyticsUtils as AnalyticsWrapper).appContext).analyticsFlushSeconds.toLong()
    )

    /**
     * Written by enqueueEvent and by send jobs on IO threads and read from other threads, hence
     * volatile.
     */
    @Volatile
    private var lastSendTime: Long = System.currentTimeMillis()

    /**
     * Pairs a scheduled flush coroutine with its planned wall-clock time, so flushEvents can tell
     * whether a new request would fire at about the same moment.
     */
    data class FlushEventsJobData(
        val job: Job,
        val actionTime: Long
    )

    /**
     * Shared by callers and send jobs. Compound operations such as batching, trimming, draining
     * and removal synchronize on the queue itself.
     */
    val events = ConcurrentLinkedQueue<EventWithNum>()

    /**
     * Only read or replaced while holding flushLock.
     */
    private var pendingFlush: FlushEventsJobData? = null

    /**
     * The current send job. It is replaced only under sendLock but read without it when an
     * immediate call waits for it.
     */
    @Volatile
    private var flushJob: Job? = null

    private val sendLock = Object()

    private val flushLock = Object()

    private val wifiFilter: IntentFilter = IntentFilter("android.net.wifi.STATE_CHANGE")

    /**
     * Registered by non-immediate sendRequestsAsync calls while offline. It unregisters itself on
     * the first broadcast that finds the device online, then starts a send.
     */
    private val wifiReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if ((analyticsUtils as AnalyticsWrapper).isOnline()) {
                context.unregisterReceiver(this)
                sendRequestsAsync()
            }
        }
    }

    override fun logEvent(event: VMEvent, immediate: Boolean) {

        // Both branches pass the flag through unchanged.
        if(immediate){
            enqueueEvent(event, true);
        } else{
            enqueueEvent(event, false);
        }
    }

    /**
     * Numbers the event, queues it and triggers a flush. Any Throwable is logged rather than
     * thrown to the caller.
     */
    private fun enqueueEvent(event: VMEvent, immediate: Boolean) {
        try {
            val requestNum = requestNumber.value.addAndGet(1L)

            //persist the request number while no requests are pending
            if ((analyticsUtils as AnalyticsWrapper).pendingRequestCount.get() <= 0) {
                saveRequestNumber()
            }
            // When the queue was empty, the flush period restarts from this event. Without that,
            // an event after a long idle spell would find the period elapsed and be sent alone at
            // once.
            if (events.peek() == null) {
                lastSendTime = System.currentTimeMillis()
            }
            events.add(EventWithNum(event, requestNum))

            "add event with num = " + requestNum + ": " + event
            flushEvents(immediate)
        } catch (t: Throwable) {
            Log.e("VMAnalyticProv", "add", t)
        }
    }

    /**
     * Drops the oldest events from the head until at most 200 remain and returns how many were
     * dropped. Example: 230 queued drops 30, and 150 queued drops 0 because the range 1..-50 is
     * empty.
     */
    private fun trimQueue(): Int {
        //making sure the event queue will not eat up all memory on Android
        return synchronized(events) {
            val max = 200

            var count = events.size - max
            for (i in 1..count) {
                events.poll()
            }
            kotlin.math.max(count, 0)
        }
    }

    /**
     * When a screen name is set, it first records a "kill" activity event and a "terminated"
     * background event, so these are queued before the copy is taken.
     */
    fun drainEvents(): ArrayList<EventWithNum> {
        //reports the termination and hands over the queued events, leaving the queue empty
        val wrapper = analyticsUtils as AnalyticsWrapper
        val screenName: String? = wrapper.currentScreenName

        if (screenName != null) {
            if (wrapper.startTimeMillis != -1L) {
                // Adds the uptime elapsed since the last event to the start time, or nothing when
                // no last event time is recorded (-1).
                val diff: Long =
                    if (wrapper.lastEventTimeMillis != -1L) SystemClock.uptimeMillis() - wrapper.lastEventTimeMillis else 0
                wrapper.startTimeMillis = wrapper.startTimeMillis + diff

                wrapper.trackActivityEvent(screenName, "kill", false)
            }

            AnalyticsEvent.logAppEnterBackground(
                wrapper.appContext,
                screenName, "terminated", false
            )
        }

        val result: ArrayList<EventWithNum> = ArrayList<EventWithNum>(400)
        // Copying and clearing under the queue lock keeps a send job's batching or removal from
        // interleaving with the hand-over.
        synchronized(events) {
            result.addAll(events)
            events.clear()
        }
        return result
    }

    /**
     * True when the period is positive and has elapsed, or when lastSendTime lies in the future
     * after a clock change. Example: lastSendTime 1000 and period 30000 is due from 31000. The
     * lazy value reads the clock once for both tests.
     */
    private fun isSendAnalyticsTimeoutPassed(): Boolean {
        val currentTime = lazy { System.currentTimeMillis() }
        return flushPeriodMillis > 0
                && (lastSendTime + flushPeriodMillis <= currentTime.value
                            || lastSendTime > currentTime.value)
    }

    /**
     * An action time of 0 means send now; otherwise the flush is due at lastSendTime plus the
     * period. Example: lastSendTime 1000, period 30000, now 5000 gives 31000, so a job is
     * scheduled to sleep 26000 ms.
     */
    private fun flushEvents(immediate: Boolean) {
        if (events.peek() == null || flushPeriodMillis == -1L) return
        val actionTimeMillis: Long = if (immediate || isSendAnalyticsTimeoutPassed()) 0 else {
            //not due yet: schedule the flush at the end of the flush period
            lastSendTime + flushPeriodMillis
        }

        synchronized (flushLock, {
            val flushJobData: FlushEventsJobData? = pendingFlush
            // A pending flush planned within 10 ms of the new time is kept. Otherwise it is
            // cancelled and replaced.
            if (flushJobData != null) {
                val diff = kotlin.math.abs(actionTimeMillis - flushJobData.actionTime)
                if (diff < 10) //we do not need to re-schedule an execution if it would be executed in about the same time
                    return
                flushJobData.job.cancel()
                "flushEventsJob.cancel() jobActionTime = " + flushJobData.actionTime
            }

            //we allow 10 millisecond tolerance period and thus do not re-schedule if the job was planned to start in about now
            if (actionTimeMillis - 10 > System.currentTimeMillis()) {
                //delays of up to 10 milliseconds are skipped
                var sleepTime = actionTimeMillis - System.currentTimeMillis()
                if (sleepTime <= 10) {
                    sleepTime = 0
                }
                // The return inside the inline synchronized block leaves flushEvents, so a
                // scheduled flush never also reaches the immediate send below.
                val job = GlobalScope.launch(Dispatchers.IO) {
                    //wait for the safe time when the events could be eventually flushed
                    delay(sleepTime)
                    if (!isActive) {
                        return@launch //just exit if scope is not active.
                    }
                    //send now if the flush period has passed
                    if (isSendAnalyticsTimeoutPassed())
                        sendRequestsAsync()
                    else if (events.peek() != null) //else reschedule future flush event if there are remaining events scheduled to be sent
                        flushEvents(false)
                }
                pendingFlush =
                    FlushEventsJobData(job, actionTimeMillis)
                "launch flushEventsJob, actionTime = " + actionTimeMillis
                return
            }
        })
        // Reached when a flush is due now or within 10 ms. sendRequestsAsync then checks
        // connectivity and avoids starting a second job.
        sendRequestsAsync()
    }

    /**
     * commit writes synchronously. The class-level lock serializes writes from all instances to
     * the same preference key.
     */
    private fun saveRequestNumber() {
        //persists the current request number
        val sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        synchronized(VMAnalyticProvider::class) {
            editor.putLong(
                PREFS_KEY_REQUEST_NUMBER,
                requestNumber.value.get()
            ).commit()
        }
    }

    // launches a job that sends the queued events in batches
    private fun sendRequests(): Job {
        // The job loops over batches: it builds one request per batch, sends it and removes the
        // sent events. It stops when the queue is empty, on a failed send, or on an error.
        // Afterwards it trims the queue and either reschedules a flush or stops the terminate
        // service.
        return GlobalScope.launch(Dispatchers.IO) {
            saveRequestNumber()

            lastSendTime = System.currentTimeMillis()
            var needReschedule = 0 //0 - reschedule if events remain, 1 - no reschedule after an error
            try {
                reqs@while (isActive) {
                    val batch = takeBatch(this@VMAnalyticProvider)
                    var batchSize = batch.size

                    if (batchSize <= 0) break

                    var headEvent = batch[0]
                    var nth = headEvent.timestamp
                    val common = StringBuilder()
                    var idfaSet = false
                    // Only the head's extra params are appended, so its timestamp and "idfa"
                    // values stand for the whole batch.
                    for (param in headEvent.event.extraParams) {
                        if ("idfa" == param.key) idfaSet = true
                        common.append('&').append(param.key).append('=').append(param.value)
                    }
                    // VMAnalyticManager.defaultSource fills "idfa" when the head event has none.
                    if (!idfaSet && VMAnalyticManager.defaultSource != null) {
                        common.append('&').append("idfa").append('=')
                            .append(VMAnalyticManager.defaultSource)
                    }

                    // The scheme is chosen per batch from the https checkbox setting.
                    val scheme: String =
                        if (EasterEggDialogFragment.httpsCheckBox.getValue((analyticsUtils as AnalyticsWrapper).appContext)) "https" else "http"
                    val data = StringBuilder(ServerHosts.resolve(scheme + "://androidlog.ws.example/?"))
                    appendEventParams(this@VMAnalyticProvider, data, 0, headEvent)
                    var requestStr: String? = null
                    var i = 1
                    while (i < batchSize) {
                        if (!isActive) {
                            break@reqs
                        }
                        val request: String = data.toString()
                        headEvent = batch[i]
                        nth = headEvent.timestamp
                        data.append("&")
                        appendEventParams(this@VMAnalyticProvider, data, i, headEvent)
                        // If adding event i pushes the request past
                        // AnalyticsLimitPolicy.HARD_LIMIT_PER_SECOND, only events 0..i-1 are sent.
                        // The rest are cut from the batch list but stay in the queue. Example:
                        // overflow at i=5 sends 5 events, and the next loop pass batches from the
                        // sixth.
                        if (data.length + common.length > AnalyticsLimitPolicy.HARD_LIMIT_PER_SECOND) {
                            //too much data in current request: send it without the last event
                            //and keep the rest of the batch in the queue for the next request
                            requestStr = request + common
                            batch.subList(i, batchSize).clear()
                            batchSize = batch.size
                            break
                        }
                        ++i
                    }
                    // Null here means the whole batch fit into one request.
                    if (requestStr == null) {
                        requestStr = data.toString() + common
                    }

                    Log.d("VMAnalyticProv", requestStr)

                    if (!isActive) {
                        break@reqs
                    }
                    try {
                        if ((analyticsUtils as AnalyticsWrapper).sendRequest(requestStr)) {
                            //remove all the events that were posted in order to avoid resending them next time
                            var removedCount = 0
                            synchronized(events) {
                                // Removal is by equality with the batch entries. If events were
                                // drained or trimmed meanwhile, the count differs and the loop
                                // stops.
                                for (eventWithNum: EventWithNum in batch) {
                                    if (events.remove(eventWithNum))
                                        ++removedCount
                                }
                            }
                            if (removedCount != batchSize) {
                                Log.e(
                                    "VMAnalyticProv",
                                    "sendRequests(): Posted events cann't be removed!"
                                )
                                break@reqs
                            }
                        } else { //sending failed, try again later
                            // needReschedule stays 0 here, so remaining events are flushed again
                            // after the next period.
                            break@reqs
                        }
                    } catch (e: IOException) {
                        Log.e(
                            "VMAnalyticProv",
                            "sendRequests(): exception while sending request",
                            e
                        )
                        FirebaseAnalyticsProvider.getInstance(context)
                            .logException(e)
                        // After an exception, no flush is rescheduled.
                        needReschedule = 1
                        break@reqs
                    }
                }
            } catch (t: Throwable) {
                Log.e(
                    "VMAnalyticProv", "sendRequests()",
                    t
                )
                //make sure our analytics stuff doesn't crash the host application, log the error
                FirebaseAnalyticsProvider.getInstance(context)
                    .logException(t)
                needReschedule = 1
            }

            // Updated after the loop so the next flush period counts from the end of sending.
            lastSendTime = System.currentTimeMillis()
            // A cancelled job neither trims nor reschedules.
            if (isActive) {
                //drop the events above the queue limit
                trimQueue()

                //reschedule if the queue still contains events and no error occurred
                when (needReschedule) {
                    1 -> {
                        // After an error, the service is stopped only if the queue is already
                        // empty and the send delay has elapsed.
                        if (events.peek() == null && (analyticsUtils as AnalyticsWrapper).isSendDelayElapsed()
                        ) {
                            (analyticsUtils as AnalyticsWrapper).stopTerminateService()
                        }
                    }
                    0 -> {
                        if (events.peek() != null) {
                            flushEvents(false)
                        } else if ((analyticsUtils as AnalyticsWrapper).isSendDelayElapsed()) {
                            (analyticsUtils as AnalyticsWrapper).stopTerminateService()
                        }
                    }
                }
            }
        }
    }

    /**
     * @param immediate when true, blocks until the send jobs are finished
     * @return false when offline or, for immediate calls, when events are left unsent; true otherwise
     */
    fun sendRequestsAsync(immediate: Boolean = false):Boolean {
        // Returns early when nothing is queued, or for non-immediate calls when the flush period
        // is 0 or less.
        if (events.peek() == null || !immediate && flushPeriodMillis <= 0) {
            "trySendRequestsAsync() return, reason: input check " + (if (flushPeriodMillis <= 0) "this.mAnalyticsFlushPeriod <= 0" else "events.peek() == null")
            return true
        } else {
            if (!(analyticsUtils as AnalyticsWrapper).isOnline()) {
                // While offline, only the queue is trimmed. Immediate calls do not register the
                // receiver and just report failure.
                trimQueue() //remove excessive events if cached data limit is reached
                if (!immediate) {
                    context.registerReceiver(wifiReceiver, wifiFilter)
                }
                return false
            } else {
                synchronized(sendLock) {
                    // A running job is left alone because it keeps looping until the queue is
                    // empty. Immediate calls never start a job here; they wait for the running one
                    // instead.
                    if (flushJob == null || flushJob!!.isCompleted) {
                        //if no previous flushJob was found, or it was completed, we assure that there are events to send
                        if (events.peek() == null) {
                            return true
                        }
                        if (!immediate)
                            flushJob = sendRequests()
                    }
                }

                //non-immediate calls return without waiting
                if (!immediate)
                    return true

                //otherwise wait for the running send job
                val currentJob: Job? = flushJob
                if (currentJob != null && !currentJob.isCompleted) {
                    // Blocks the calling thread until the current send job ends.
                    runBlocking {
                        currentJob.join()
                    }
                }

                //we should check post conditions, if they are met - return true
                if (events.peek() == null) return true

                if (!(analyticsUtils as AnalyticsWrapper).isOnline())
                    return false

                //if we are here that means we were unable to send all events during single request or events arrived after job was completed, execute next job
                val newJob:Job = synchronized(sendLock) {
                    // If another caller started a job meanwhile, this one joins it instead of
                    // starting a second job. The return inside the inline block leaves the whole
                    // method.
                    val flushJob: Job? = flushJob
                    if(flushJob != null && !flushJob.isCompleted)
                        flushJob
                    else {
                        if(events.peek() == null)
                            return true
                        sendRequests().also {
                            this.flushJob = it
                        }
                    }
                }
                runBlocking {
                    newJob.join()
                }
                // After at most one extra round, true means everything queued has been sent or
                // removed.
                return events.peek() == null
            }
        }
    }
}
