/*
 * Answers a web page's getAppVersionCode request by calling the page's named JavaScript callback
 * with a fixed integer, or reports an error when no callback name is given.
 */
package com.velvador.photostudio.utils.web.processors

import android.net.Uri
import com.velvador.photostudio.utils.web.JsController
import com.velvador.photostudio.utils.web.WebActionUriParser
import java.util.Locale

class GetAppVersionCodeProcessor(
    private val actionCallBack: WebActionUriParser.ActionCallBack,
    private val jsController: JsController
) : WebActionUriParser.ActionProcessor {

    override fun process(action: String, uri: Uri): Boolean {
        if (action != "getAppVersionCode") return false

        val callbackJs = uri.getQueryParameter("func")
        if (callbackJs.isNullOrEmpty()) {
            actionCallBack.onError(uri, null, "missing callback func", null)
            return true
        }

        // Locale.US keeps the %d digits ASCII on any device locale; for example, func=onVer
        // produces the script onVer(8051).
        jsController.enqueueScript(String.format(Locale.US, "$callbackJs(%d)", 8051))

        return true
    }
}
