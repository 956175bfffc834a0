/*
 * Reports system memory pressure to analytics: as a ComponentCallbacks2 it turns onLowMemory and
 * critical onTrimMemory callbacks into one on_system_low_memory event that carries device memory
 * flags and total RAM.
 */
package com.velvador.photostudio.utils

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration

import com.velvador.analytics.vmanalytics.EventParams
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper
import com.velvador.stickers.utils.UtilsCommon

class LowMemoryListener(val context: Context) : ComponentCallbacks2 {

    companion object {
        val TAG: String = KtUtils.getTag2(LowMemoryListener::class)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
    }

    override fun onLowMemory() {
        reportLowMemory(false)
    }

    override fun onTrimMemory(level: Int) {
        // Only TRIM_MEMORY_RUNNING_CRITICAL is reported; other trim levels send nothing.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            reportLowMemory(true)
        } else {
            "onTrimMemory level $level"
        }
    }

    fun reportLowMemory(isTrim: Boolean) {
        val manager = AnalyticsWrapper.getAnalyticManager(context)
        val builder = EventParams.builder()
        // is_trim is 1 on the critical trim path and 0 on the onLowMemory path.
        builder.add("is_trim", if (isTrim) "1" else "0")
        builder.add("isLowMemory", if (UtilsCommon.isLowMemory(context)) "1" else "0")
        builder.putBoolean("isBlacklisted", UtilsCommon.isBlacklisted(context))
        // Integer division truncates, so 3221225472 gives 3072 and any remainder is dropped.
        val totalRamMb = UtilsCommon.getTotalRam(context) / 1048576L
        builder.putObject("totalRamMB", totalRamMb)
        manager.sendEvent("on_system_low_memory", builder.params, false)
    }

}
