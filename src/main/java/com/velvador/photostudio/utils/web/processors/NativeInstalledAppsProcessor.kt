/*
 * Answers a web page's nativeInstalledApps request. It parses a JSON array of package names from
 * the packages parameter and checks each name against the packages installed on the device. The
 * page's JavaScript callback then gets a map from each requested name to 1 (installed) or 0. Every
 * failure path reports through the action callback and still returns true, so the action counts as
 * handled.
 */
package com.velvador.photostudio.utils.web.processors

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velvador.photostudio.utils.web.JsController
import com.velvador.photostudio.utils.web.WebActionUriParser
import com.velvador.stickers.utils.UtilsCommon
import java.util.HashMap
import java.util.Locale

class NativeInstalledAppsProcessor(
    private val context: Context,
    private val actionCallBack: WebActionUriParser.ActionCallBack,
    private val jsController: JsController
) : WebActionUriParser.ActionProcessor {

    override fun process(action: String, uri: Uri): Boolean {
        if (action != "nativeInstalledApps") return false

        val callbackJs = uri.getQueryParameter("func")
        val packagesJson = uri.getQueryParameter("packages")
        if (callbackJs.isNullOrEmpty()) {
            actionCallBack.onError(uri, null, "missing callback func", null)
            return true
        }

        val packages: ArrayList<String>
        try {
            // Any exception thrown while parsing is reported together with the callback name, so
            // the error can be tied to the page's request.
            packages = Gson().fromJson(packagesJson, object : TypeToken<ArrayList<String?>?>() {}.type)
        } catch (t: Throwable) {
            actionCallBack.onError(uri, callbackJs, "packages parse error", t)
            t.printStackTrace()
            return true
        }

        if (UtilsCommon.isEmptyCollection(packages)) {
            actionCallBack.onError(uri, callbackJs, "Empty packages", null)
            return true
        }

        val results: MutableMap<String, Int> = HashMap()
        // Every requested name starts at 0, so names that are not installed still appear in the
        // result; a duplicate name collapses into one key.
        for (appPackage in packages) results[appPackage] = 0

        try {
            // Only names the page asked for are set to 1; for example, packages=["a","b"] with
            // only a installed yields {"a":1,"b":0}.
            for (info in context.packageManager.getInstalledPackages(0)) {
                if (packages.contains(info.packageName)) {
                    results[info.packageName] = 1
                }
            }
        } catch (t: Throwable) {
            actionCallBack.onError(uri, callbackJs, "processing error", t)
            return true
        }

        val resultsJson = Gson().toJson(results)
        jsController.enqueueScript(
            String.format(
                Locale.US,
                "$callbackJs({\"packages\":%s})",
                resultsJson
            )
        )

        return true
    }
}
