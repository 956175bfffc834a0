/*
 * Gives long work one cancellation check whether it runs in a coroutine or on a plain thread: the
 * no-argument constructor captures the calling thread, the other a scope, and isCancelled reads
 * whichever is set.
 */
package com.velvador.photostudio.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class CoroutineOrThread {

	val scope: CoroutineScope?
	val thread: Thread?

	constructor(){
		this.scope = null
		this.thread = Thread.currentThread()
	}

	constructor (scope: CoroutineScope) {
		this.scope = scope
		this.thread = null
	}

	/**
	 * Converts cancellation into InterruptedException so callers can unwind with one exception
	 * type.
	 */
	@Throws(InterruptedException::class)
	fun throwIfInterrupted(){
		if (isCancelled)
			throw InterruptedException()
	}

	val isCancelled: Boolean
		get() {
			var cancelled = false

			if (scope != null) {
				cancelled = cancelled or !scope!!.isActive
			}
			if (thread != null) {
				cancelled = cancelled or thread!!.isInterrupted
			}
			return cancelled
		}
}
