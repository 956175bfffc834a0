/*
 * Connects the Instagram share dialog's outcome back to WebShareProcessor: a completed share is
 * tracked through the processor, an error goes to analytics, and a cancel does nothing.
 */
package com.velvador.photostudio.utils.web

import com.velvador.photostudio.fragments.ShareToInstagramDialogFragment
import com.velvador.photostudio.models.AppShareItem
import com.velvador.photostudio.utils.analytics.AnalyticsUtils

class WebShareInstagramCallback(
    private val processor: WebShareProcessor,
    private val shareItem: AppShareItem
): ShareToInstagramDialogFragment.Callback {

    override fun onShared() {
        processor.trackShare(shareItem)
    }

    override fun onCancel() {
    }

    override fun onShareError(error: Throwable) {
        AnalyticsUtils.reportException(error, null)
    }
}
