/*
 * Loads a value off the main thread from a cursor that a subclass supplies, publishes it through
 * LiveData, and reloads whenever the content observer reports a change. Becoming active starts a
 * load. Each load cancels the previous coroutine, queries, registers the observer once, builds the
 * value, and posts it only if its job is still running. Becoming inactive cancels the job and
 * unregisters the observer, so the next activation registers it again.
 */
package com.velvador.photostudio.livedata

import android.content.Context
import androidx.lifecycle.LiveData
import com.velvador.photostudio.db.CompatCursor
import com.velvador.photostudio.observers.CompatCursorObserverWrapper
import com.velvador.photostudio.observers.ContentObserverWrapper
import com.velvador.photostudio.observers.DeliverSelfContentObserver
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.stickers.utils.UtilsCommon
import kotlin.reflect.KProperty0
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

abstract class CompatCursorLiveData<T>(
    context: Context
) : LiveData<T>() {

    val appContext: Context = context.applicationContext

    private var job: Job? = null

    @Volatile
    private var observerWrapper: ContentObserverWrapper? = null

    /**
     * Any change notification restarts a full load rather than updating the current value.
     */
    private val observer = object : DeliverSelfContentObserver() {
        override fun onChange(selfChange: Boolean) {
            loadData()
        }
    }

    override fun onActive() {
        loadData()
    }

    override fun onInactive() {
        job?.cancel()
        job = null
        observerWrapper?.unregister(appContext)
        observerWrapper = null
    }

    abstract fun createCursor(): CompatCursor?

    abstract fun buildData(cursor: CompatCursor, isActive: KProperty0<Boolean>): T?

    fun loadData() {
        job?.cancel()
        // The job handle is kept so that a newer load or onInactive can cancel this one.
        job = GlobalScope.launch(Dispatchers.Default) {
            val cursor = createCursor()
            try {
                // The isActive checks after each slow step stop a cancelled job from posting stale
                // data over a newer result.
                if (!isActive) return@launch
                if (null == cursor) {
                    postValue(null)
                } else {
                    cursor.count // lets populate at least and register after it
                    registerObserver(cursor, this::isActive)
                    if (isActive) {
                        val data = buildData(cursor, this::isActive)
                        if (isActive) {
                            postValue(data)
                        }
                    }
                }
            } catch (err: Throwable) {
                err.printStackTrace()
                AnalyticsUtils.reportException(err, appContext)
            } finally {
                // The cursor is closed on every path, including the early return and failures.
                UtilsCommon.closeSilently(cursor)
            }
        }
    }

    @Synchronized
    fun registerObserver(cursor: CompatCursor, isActive: KProperty0<Boolean>) {
        // Only the first load registers the observer; later loads reuse the wrapper until
        // onInactive clears it.
        if (observerWrapper != null) return

        val wrapper = CompatCursorObserverWrapper(
            cursor,
            observer
        )
        wrapper.register(appContext)
        observerWrapper = wrapper
        // If the job was cancelled during registration, the registration is undone so the observer
        // does not outlive the cancelled load.
        if (isActive.get().not()) {
            // unregister if job is not active
            wrapper.unregister(appContext)
            if (observerWrapper === wrapper) {
                observerWrapper = null
            }
        }
    }
}
