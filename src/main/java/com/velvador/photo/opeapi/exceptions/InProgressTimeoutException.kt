/*
 * An IllegalStateException subclass whose message is always "Server timeout".
 */
package com.velvador.photo.opeapi.exceptions

@Suppress("unused")
class InProgressTimeoutException : IllegalStateException("Server timeout")
