package com.velvador.photostudio.events

import java.io.File

/**
 * Both files are nullable, so handlers must check them before use.
 */
class WebShareEvent(
    val sessionId: Double,
    val remoteResultFile: File?,
    val stickerFile: File?) {
}
