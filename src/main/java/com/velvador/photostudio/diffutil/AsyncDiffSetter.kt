/*
 * Computes a DiffUtil result off the main thread, then hands it with the new data to a DataLoading
 * instance once the RecyclerView is not computing layout. Each call launches a coroutine in the
 * owner's lifecycle scope that first joins the previous job, so results are dispatched in call
 * order. The job field is the only state shared between calls.
 */
package com.velvador.photostudio.diffutil

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import com.velvador.photostudio.loaders.DataLoading
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AsyncDiffSetter<T>(
    private val lifecycleOwner: LifecycleOwner,
    private val dataLoadingInstance: DataLoading<T>
) {
    private var job: Job? = null

    fun setData(newData: T) {
        // Take the empty-list shortcut only when nothing is pending; otherwise an immediate
        // dispatch would overtake a diff still in flight.
        val isItFirstCall = job.let { it == null || it.isCompleted }

        if (isItFirstCall) {
            val diffCallback = dataLoadingInstance.createDiffCallback(newData)
            // For example, an old size of 0 and a new size of 5 leave nothing to diff, so the data
            // is dispatched at once with a null result.
            val listIsEmpty = diffCallback.oldListSize <= 0
                    || diffCallback.newListSize <= 0

            if (listIsEmpty) {
                // one of the lists is empty, so there is nothing to diff
                dataLoadingInstance.dispatchUpdates(newData, null)
                return
            }
        }

        val oldJob = job
        job = lifecycleOwner
            .lifecycleScope
            .launch(Dispatchers.Default) {
                // wait for the previous diff calculation to finish first
                if (oldJob != null && oldJob.isActive) {
                    oldJob.join()
                }

                if (!isActive) {
                    return@launch
                }

                // The callback is built after the join, so any state the previous job dispatched
                // is in place before it is read.
                val diffCallback = dataLoadingInstance.createDiffCallback(newData)
                val diffResult = DiffUtil.calculateDiff(diffCallback)

                withContext(Dispatchers.Main) {
                    // poll until the RecyclerView has finished computing its layout before
                    // dispatching the result
                    while (isActive) {
                        if (!dataLoadingInstance.isComputingLayout()) {
                            dataLoadingInstance.dispatchUpdates(newData, diffResult)
                            break
                        }

                        // Retries every 100 ms; if the lifecycle scope is cancelled, the loop ends
                        // and the result is dropped.
                        delay(100)
                    }
                }
            }
    }
}
