/*
 * Forwards WebView JavaScript console messages to Logcat under the tag plus "-JS", formatted as
 * message, line and source, mapping TIP, ERROR, WARNING and LOG to verbose, error, warning and
 * info; other levels are dropped.
 */
package com.velvador.photostudio.utils.web

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

open class LoggingWebChromeClient(
    private val tag: String
): WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        consoleMessage?.apply {
            var tagJS = "$tag-JS"
            var logMessage : String = message() + " -- From line "  +
                    lineNumber() + " of " + sourceId()
            when(messageLevel()) {
                ConsoleMessage.MessageLevel.TIP ->
                    Log.v(tagJS, logMessage)
                ConsoleMessage.MessageLevel.ERROR ->
                    Log.e(tagJS, logMessage)
                ConsoleMessage.MessageLevel.WARNING ->
                    Log.w(tagJS, logMessage)
                ConsoleMessage.MessageLevel.LOG ->
                    Log.i(tagJS, logMessage)
                else -> {}
            }
        }
        // Returning true marks every message as handled, including null and unmapped ones, so
        // WebChromeClient's default console handling does not also run.
        return true
    }
}
