/*
 * Test variant of the web banner screen that loads a banner by id: it resolves the configured base
 * URL, adds device-info query parameters, appends the path segments "id" and the banner id, and
 * loads the result.
 */
package com.velvador.photostudio.activities

import android.net.Uri
import android.text.TextUtils
import com.velvador.photostudio.models.config.Settings
import com.velvador.photostudio.utils.KtUtils
import com.velvador.photostudio.utils.analytics.AnalyticsDeviceInfo
import com.velvador.photostudio.utils.network.ServerHosts

open class WebBannerTestActivity : WebBannerActivity() {
  override fun initLoader() {
    val bannerId = intent.getStringExtra("banner_id")
    val baseUrl = Settings.getWebProBannerBaseUrl(this)
    // If no base URL is configured, nothing is loaded and the web view stays empty.
    if (TextUtils.isEmpty(baseUrl)) return
    val instanceWithCallback = AnalyticsDeviceInfo.getInstanceWithCallback(this, null)
    val builder = Uri.parse(ServerHosts.resolve(baseUrl)).buildUpon()
    instanceWithCallback.appendParams(this, builder)
    val x = builder.appendPath("id").appendPath(bannerId).build().toString()
    webView?.loadUrl(x)
  }

  companion object {
    init {
      KtUtils.getTag2(WebBannerTestActivity::class)
    }
  }
}
