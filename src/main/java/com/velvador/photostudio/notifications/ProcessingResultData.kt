/*
 * Bundles a finished processing event with its template and crop-and-rotate models; the
 * notification shows the template's title.
 */
package com.velvador.photostudio.notifications

import com.velvador.photostudio.events.ProcessingResultEvent
import com.velvador.photostudio.models.CropNRotateModel
import com.velvador.photostudio.models.TemplateModel

data class ProcessingResultData(
    val result: ProcessingResultEvent,
    val templateModel: TemplateModel,
    val models: Array<CropNRotateModel>
)
