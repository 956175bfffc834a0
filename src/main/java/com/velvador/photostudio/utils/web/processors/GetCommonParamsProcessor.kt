/*
 * Answers a web page's getCommonParams request with device and analytics parameters, country
 * included. Entries whose value is null are dropped first. The page's JavaScript callback then
 * receives the rest as a JSON array under common_params. A missing callback name goes to the error
 * callback instead, and the action still counts as handled.
 */
package com.velvador.photostudio.utils.web.processors

import android.content.Context
import android.net.Uri
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo
import com.velvador.photostudio.utils.web.JsController
import com.velvador.photostudio.utils.web.WebActionUriParser
import java.util.Locale
import org.json.JSONArray

class GetCommonParamsProcessor(
    private val context: Context,
    private val actionCallBack: WebActionUriParser.ActionCallBack,
    private val jsController: JsController
) : WebActionUriParser.ActionProcessor {

    override fun process(action: String, uri: Uri): Boolean {
        if (action != "getCommonParams") return false

        val callbackJs = uri.getQueryParameter("func")
        if (callbackJs.isNullOrEmpty()) {
            actionCallBack.onError(uri, null, "missing callback func", null)
            return true
        }

        val commonParams = AnalyticsDeviceInfo.getInstance(context).buildParamsWithCountry(context)

        // Remove all NULL pairs before JsonArray
        val iterator = commonParams.entries.iterator()
        // Removing through the iterator lets entries be dropped mid-iteration without a
        // ConcurrentModificationException.
        while (iterator.hasNext()) {
            val next = iterator.next()
            if (next.value == null) iterator.remove()
        }

        // The JSONArray is built from the entry set, so each remaining map entry becomes one array
        // element.
        jsController.enqueueScript(
            String.format(
                Locale.US,
                "$callbackJs({\"common_params\":%s})",
                JSONArray(commonParams.entries).toString()
            )
        )

        return true
    }
}
