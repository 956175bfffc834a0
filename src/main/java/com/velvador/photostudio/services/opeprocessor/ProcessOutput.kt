/*
 * A value holder pairing a processing time with an optional sized image and an optional result
 * event.
 */
package com.velvador.photostudio.services.opeprocessor

import com.velvador.photostudio.events.ProcessingResultEvent
import com.velvador.photostudio.models.SizedImageUri

data class ProcessOutput(val time: Long, val image: SizedImageUri?, val resultEvent: ProcessingResultEvent?)
