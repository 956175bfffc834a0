/*
 * Posts a JSON parameter string to a link-generation endpoint and reports the outcome on the
 * default EventBus. onStartCommand hands the work to the inherited executeAsync, while share runs
 * the same sendRequest on the caller's thread. sendRequest posts a HackathonShareEvent with the
 * returned url and uuid. If any step throws (an HTTP error, an empty body, a parse error or a
 * missing field), it logs the error, reports it to analytics and posts a HackathonShareErrorEvent
 * instead. Both events carry the original paramsJson so subscribers can match a result to its
 * request. Instances come only from the companion holder, because the constructor is private.
 */
package com.velvador.photostudio.services

import android.content.Context
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.velvador.photostudio.events.HackathonShareErrorEvent
import com.velvador.photostudio.events.HackathonShareEvent
import com.velvador.photostudio.exceptions.ErrorServerResponse
import com.velvador.photostudio.utils.network.ServerHosts
import com.velvador.photostudio.exceptions.HttpException
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.Utils.forceSchemeByPreference as correctHttpScheme
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.photostudio.utils.network.OkHttpUtils
import com.velvador.photostudio.utils.singleton.SingletonHolder1
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.greenrobot.eventbus.EventBus

class HackathonShareService private constructor(context: Context) :
   FgService<String?>(context) {

   /**
    * Fixed id that notificationId returns for this service's notification.
    */
   private val serviceId: Int = 1675153876

   override fun notificationId(): Int = serviceId

   /**
    * Gson target for the response body; a field stays null when the JSON lacks it, and sendRequest
    * then rejects the response.
    */
   class ServerResponse {
      @SerializedName("uuid")
      var uuid: String? = null

      @SerializedName("url")
      var url: String? = null
   }

   fun onStartCommand(paramsJson: String) {
      executeAsync { sendRequest(paramsJson) }
   }

   /**
    * Sends the request on the caller's thread, for a job that already runs in the background.
    */
   fun share(paramsJson: String) {
      sendRequest(paramsJson)
   }

   private fun sendRequest(paramsJson: String) {

      // Everything inside runCatching is caught, so no exception reaches the caller; each failure
      // turns into an error event instead.
      runCatching {
         // The endpoint's scheme is first adjusted by forceSchemeByPreference and the result is
         // then passed through ServerHosts.resolve.
         val request: Request = okhttp3.Request.Builder()
            .header("Content-Type", "application/json")
            .url(ServerHosts.resolve(correctHttpScheme(context, "http://getapplink.ws.example/generate")))
            .post(paramsJson.toRequestBody(OkHttpUtils.jsonMediaType))
            .build()

         // execute() blocks the current thread; the use blocks close the response, body and reader
         // even when HttpException is thrown for a non-2xx code.
         val result: ServerResponse? = OkHttpUtils.getDefaultClient(context).newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw HttpException(response.code, response.message)

            response.body.use { responseBody ->
               if (responseBody == null) throw HttpException(response.code, "Empty body")

               responseBody.charStream().use { reader ->
                  Gson().fromJson(reader, ServerResponse::class.java)
               }
            }
         }

         // Both url and uuid must be non-empty, which is what lets the non-null assertions below
         // hold.
         if (result == null || TextUtils.isEmpty(result.url) || TextUtils.isEmpty(result.uuid)) {
            throw ErrorServerResponse("Invalid response format");
         }

         val event = HackathonShareEvent(
            result.url!!,
            result.uuid!!,
            paramsJson
         )

         EventBus.getDefault().post(event)
      }.onFailure {
         // The failure is printed and reported to analytics before the error event is posted.
         it.printStackTrace()
         AnalyticsUtils.reportException(it, context)

         EventBus.getDefault().post(HackathonShareErrorEvent(it, paramsJson))
      }

   }

   companion object : SingletonHolder1<HackathonShareService, Context>(::HackathonShareService) {
      private val TAG = KtUtils.getTag2(HackathonShareService::class)
   }

}
