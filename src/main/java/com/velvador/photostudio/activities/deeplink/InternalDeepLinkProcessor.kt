/*
 * Observes a deep-link job's LiveData and, when the job reports OK, starts the activities it
 * produced. `handleDeepLink` creates it and stores the observed LiveData in `resultData`. On OK or
 * ERROR it detaches itself, which is what ends an `observeForever` subscription. Results are
 * dropped when an owner is given and that owner is below RESUMED.
 */
package com.velvador.photostudio.activities.deeplink

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.velvador.photostudio.activities.MainActivity
import com.velvador.photostudio.livedata.StatedData
import com.velvador.photostudio.utils.KtUtils
import com.velvador.stickers.utils.UtilsCommon

/*forwarder event - processor*/
class InternalDeepLinkProcessor internal constructor(private val context: Context,
                                                     private val owner: LifecycleOwner?,
                                                     private val uri: Uri) : Observer<StatedData<Array<Intent>>> {
    /**
     * Must be set for self-removal; while it is null, the observer stays attached after a final
     * state.
     */
    var resultData: LiveData<StatedData<Array<Intent>>>? = null

    override fun onChanged(s: StatedData<Array<Intent>>) {
        if (s == null) return

        when (s.state) {
            StatedData.State.OK -> {
                // Inside `apply`, `this` is the LiveData, so the observer must be named
                // explicitly.
                resultData?.apply {
                    removeObserver(this@InternalDeepLinkProcessor)
                    resultData = null
                }
                var value = s.value
                // With a null owner, the null-safe chain gives null and `null == false` is false,
                // so the result is never seen as in background. An owner at STARTED fails
                // `isAtLeast(RESUMED)` and is.
                val inBackground = owner?.lifecycle?.currentState?.isAtLeast(minState) == false

                val invalid = inBackground || value == null || UtilsCommon.isArrayEmpty(value)
                if (!invalid) {

                    //первую MainActivity из цепочки не запускаем
                    if (value!!.size > 1 && value[0].component?.className == MainActivity::class.qualifiedName) {
                        value = value.copyOfRange(1, value.size)
                    }

                    // Clears every intent's flags, so none set by the job carry into the launch.
                    for (i in value) i.flags = 0
                    // Several intents are started as one back stack; a single one is copied and
                    // started on its own.
                    if (value.size != 1)
                        ContextCompat.startActivities(context, value, null)
                    else {
                        context.startActivity(Intent(value[value.size - 1]))
                    }
                }
            }
            StatedData.State.PROCESS -> {/*ignoring*/
            }

            // On an error, the observer detaches and nothing is started.
            StatedData.State.ERROR -> {
                resultData?.let {
                    it.removeObserver(this@InternalDeepLinkProcessor)
                    resultData = null
                }
            }
        }
    }

    companion object {
        private val TAG = KtUtils.getTag2(InternalDeepLinkProcessor::class)

        private val minState: Lifecycle.State = Lifecycle.State.RESUMED
    }
}
