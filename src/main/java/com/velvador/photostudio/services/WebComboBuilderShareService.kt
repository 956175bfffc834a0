/*
 * Sends a remote result image URI as a multipart form POST to an endpoint read from the
 * combo-builder data, and reports the outcome on EventBus. Callers enter through processAsync,
 * which hands process to executeAsync so the blocking network call runs there. process turns a
 * non-2xx status into an exception, so every failure takes the one catch path that logs, reports
 * and posts the error event. Both events carry the caller's sessionId so subscribers can match
 * them to their request.
 */
package com.velvador.photostudio.services

import android.content.Context
import com.velvador.photostudio.events.WebComboBuilderShareErrorEvent
import com.velvador.photostudio.events.WebComboBuilderShareEvent
import com.velvador.photostudio.exceptions.HttpException
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.analytics.AnalyticsUtils
import com.velvador.photostudio.utils.network.OkHttpUtils
import com.velvador.photostudio.utils.singleton.SingletonHolder1
import com.velvador.photostudio.utils.web.WebComboBuilderUtils
import com.velvador.stickers.utils.UtilsCommon
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.Response
import org.greenrobot.eventbus.EventBus

class WebComboBuilderShareService private constructor(context: Context) : FgService<Double>(context) {

    companion object : SingletonHolder1<WebComboBuilderShareService, Context>(::WebComboBuilderShareService) {

        private val TAG = KtUtils.getTag2(WebComboBuilderShareService::class)
    }

    /**
     * Doubles as the foreground notification id through notificationId.
     */
    val serviceCode: Int = 1785475659

    override fun notificationId(): Int = serviceCode

    /**
     * Returns at once; the success or error event for this sessionId arrives later on the default
     * EventBus.
     */
    fun processAsync(sessionId: Double, data: WebComboBuilderUtils.Data, resultRemoteUri: String) {
        executeAsync { process(sessionId, data, resultRemoteUri) }
    }

    private fun process(sessionId: Double, data: WebComboBuilderUtils.Data, resultRemoteUri: String) {
        var response: Response? = null
        try {
            // The form has a single text field holding the remote URI string, not the image bytes.
            val multipartBodyBuilder: MultipartBody.Builder = MultipartBody.Builder().run {
                setType(MultipartBody.FORM)

                addFormDataPart(
                    "img_jpg",
                    resultRemoteUri
                )
            }

            val request = Request.Builder().run {
                // The deep link puts its save endpoint in the label slot.
                url(data.label)

                addHeader("Accept", "application/json")

                post(multipartBodyBuilder.build())
                build()
            }

            // execute blocks until the response arrives, which is why this runs only inside
            // executeAsync.
            response = OkHttpUtils.getDispatcherClient(appContext).newCall(request).execute()

            // Any status outside 200 to 299 becomes an HttpException, so the share event is posted
            // only for a successful reply.
            if (!response.isSuccessful) {
                throw HttpException(response.code, response.message)
            }

            EventBus.getDefault().post(WebComboBuilderShareEvent(sessionId, data.token))
        } catch (t: Throwable) {
            t.printStackTrace()

            AnalyticsUtils.reportException(t, appContext)

            EventBus.getDefault().post(WebComboBuilderShareErrorEvent(sessionId, t))
        } finally {
            // Runs on success and on failure so a received response is closed; response stays null
            // when the failure comes before execute.
            UtilsCommon.closeQuietly(response)
        }
    }
}
