/*
 * Handles the "banner" web action. It checks for a placement, copies the remaining query
 * parameters into a map and opens WebBannerActivity. When the page supplies an onClose function,
 * the activity is launched for a result and that function is called through the JS controller once
 * the activity returns. Without an onClose function, the activity is started plainly and nothing
 * is reported back. The function name is saved and restored so the call can still be made after
 * the host is recreated.
 */
package com.velvador.photostudio.utils.web.processors

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import androidx.activity.result.contract.ActivityResultContracts
import com.velvador.photostudio.activities.WebBannerActivity
import com.velvador.photostudio.models.Banner
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.lifecycle.ActivityOrFragment
import com.velvador.photostudio.utils.lifecycle.SavedStateHelper
import com.velvador.photostudio.utils.web.JsController
import com.velvador.photostudio.utils.web.WebActionUriParser
import java.util.Locale

class OpenBannerProcessor(
    private val activityOrFragment: ActivityOrFragment,
    private val actionCallBack: WebActionUriParser.ActionCallBack,
    private val jsController: JsController
) : SavedStateHelper(activityOrFragment, LOG_TAG), WebActionUriParser.ActionProcessor {

    companion object {
        private val LOG_TAG = KtUtils.getTag2(OpenBannerProcessor::class)
        /**
         * The lowercased form of "onClose", so both spellings are accepted and both are kept out
         * of the forwarded data.
         */
        private val ON_CLOSE_PARAM = "onClose".lowercase(Locale.US)
    }

    /**
     * Overwritten on every banner action, even with null, so only the latest request's function is
     * called.
     */
    private var onCloseJsFun: String? = null

    /**
     * Any result code, including cancel, triggers the onClose call.
     */
    private val bannerLauncher = activityOrFragment.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        sendOnClose()
    }

    private fun sendOnClose() {
        if (TextUtils.isEmpty(onCloseJsFun)) {
            return
        }
        jsController.enqueueScript("$onCloseJsFun()")
    }

    override fun saveState(): Bundle {
        val bundle = Bundle()
        bundle.putString("on_close_js_fun", onCloseJsFun)
        return bundle
    }

    override fun restoreState(bundle: Bundle) {
        onCloseJsFun = bundle.getString("on_close_js_fun")
    }

    override fun process(action: String, uri: Uri): Boolean {
        if (action == "banner") {
            val c = activityOrFragment.requireContext()
            val func = uri.getQueryParameter("func")
            val placement = uri.getQueryParameter("placement")
            if (TextUtils.isEmpty(placement)) {
                // A missing placement is reported with the page's func, and no activity is opened.
                actionCallBack.onError(uri, func, "missing placement", null)
                return true
            }
            var onCloseFunc = uri.getQueryParameter("onClose")
            if (TextUtils.isEmpty(onCloseFunc)) {
                onCloseFunc = uri.getQueryParameter(ON_CLOSE_PARAM)
            }
            // For example, "?placement=top&func=f&onClose=g&x=1" produces data {x=1}.
            val data = HashMap<String, String?>()
            val skipParams: MutableList<String?> = ArrayList<String?>()
            skipParams.add("func")
            skipParams.add("placement")
            skipParams.add("onClose")
            skipParams.add(ON_CLOSE_PARAM)

            for (name in uri.queryParameterNames) {
                if (skipParams.contains(name)) {
                    continue
                }
                data[name] = uri.getQueryParameter(name)
            }
            onCloseJsFun = onCloseFunc
            // placement was checked for emptiness above.
            val intent = WebBannerActivity.createIntent(c, Banner(placement!!, c), data, false)
            // Without an onClose function, no result is needed, so the activity starts directly.
            if (TextUtils.isEmpty(onCloseFunc)) {
                c.startActivity(intent)
            } else {
                bannerLauncher.launch(intent, null)
            }
            return true
        }
        return false
    }
}
