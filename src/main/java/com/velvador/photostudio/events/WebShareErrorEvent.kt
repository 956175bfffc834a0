package com.velvador.photostudio.events

/**
 * Carries the progress reached and the exception that ended the share.
 */
class WebShareErrorEvent(
    val progress: Double,
    val exception: Throwable) {
}
