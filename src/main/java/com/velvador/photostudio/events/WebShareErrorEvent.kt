package com.velvador.photostudio.events

/**
 * Carries the session id and the exception that ended the share.
 */
class WebShareErrorEvent(
    val sessionId: Double,
    val error: Throwable) {
}
