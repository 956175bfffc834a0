package com.velvador.photostudio.livedata

/**
 * Data together with its load state, an optional error, an optional code and an optional message.
 */
class StatedData<R>(
    val state: State,
    val value: R?,
    val error: Throwable?,
    val code: Int?,
    val message: String? = null
) {
    /**
     * Nothing enforces which of value, error and code are set for a given state.
     */
    enum class State {
        OK, PROCESS, ERROR
    }
}
