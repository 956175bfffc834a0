/*
 * Takes a list of analytics events from an intent and feeds them to the app's VMAnalyticProvider.
 * onHandleIntent reads the parcelable list and passes it to trackEvents, which can also be called
 * statically. trackEvents copies each event into the provider's shared events list. It then sends
 * the queue when the device is online, or clears it under a lock on that list when it is not.
 */
package com.velvador.photostudio.services

import android.content.Context
import android.content.Intent
import android.util.Log
import com.velvador.analytics.vmanalytics.FirebaseAnalyticsProvider
import com.velvador.analytics.vmanalytics.IVMAnalyticProvider.EventWithNum
import com.velvador.analytics.vmanalytics.VMAnalyticProvider
import com.velvador.photostudio.utils.analytics.AnalyticsWrapper
import com.velvador.stickers.utils.UtilsCommon

open class SendAnalyticsEventsService : BaseIntentService(workerName) {

   override fun onHandleIntent(workIntent: Intent?) {
      if (workIntent != null) {
         // A null intent is ignored; when the extra is absent the list is null, and trackEvents
         // handles that.
         val eventArrayList =
            workIntent.getParcelableArrayListExtra<EventWithNum>(EXTRA_EVENTS)
         trackEvents(this, eventArrayList)
      }
   }

   override fun onDestroy() {
      super.onDestroy()
   }

   override fun onTaskRemoved(rootIntent: Intent?) {
      // Nothing to do when the task is removed.
   }

   companion object {

      /**
       * Tag built from the simple class name and passed to BaseIntentService as the worker name.
       */
      @JvmField
      val workerName: String = UtilsCommon.getTag(SendAnalyticsEventsService::class.java.simpleName)
      private const val EXTRA_EVENTS = "extra_events"

      @JvmStatic
      fun trackEvents(context: Context?, list: ArrayList<EventWithNum>?) {
         // The list!! below depends on this UtilsCommon.isEmpty check stopping a null list.
         if (UtilsCommon.isEmpty(list))
            return

         val provider: VMAnalyticProvider =
            AnalyticsWrapper.getInstance(context).provider

         for (eventWithNum: EventWithNum in list!!) {
            try {
               // Each event is re-wrapped from its event and timestamp; if one add throws, the
               // error is logged and sent to Firebase and the loop continues.
               provider.events.add(
                  EventWithNum(
                     eventWithNum.event,
                     eventWithNum.timestamp
                  )
               )
            } catch (throwable: Throwable) {
               Log.e("VMAnalyticProv", "addWithNum", throwable)
               FirebaseAnalyticsProvider.getInstance(provider.context)
                  .logException(throwable)
            }
         }

         // When offline, the provider's whole queue is cleared, including events added before this
         // call, while holding the events list's own lock.
         if (UtilsCommon.isOnline(context)) {
            provider.sendRequestsAsync(true)
         } else {
            synchronized(provider.events) {
               provider.events.clear()
            }
         }
      }

   }


}
