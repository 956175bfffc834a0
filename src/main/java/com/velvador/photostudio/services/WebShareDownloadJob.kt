package com.velvador.photostudio.services

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

/**
 * The web share service's job for one session: it fetches the shared image and the Snapchat
 * sticker, then posts a WebShareEvent or a WebShareErrorEvent for the session.
 */
@Suppress("FunctionName")
fun WebShareDownloadJob(
    imageUri: Uri?,
    service: WebShareService,
    stickerUrl: String?,
    sessionId: Double
): suspend CoroutineScope.() -> Unit = {
    service.shareAsync(imageUri, stickerUrl, sessionId)
}
