/*
 * Carries every parameter one processing run needs. The primary constructor takes them directly,
 * with no saved processor state by default. The secondary constructor rebuilds the inputs from a
 * saved ProcessorStateData. It copies the matching fields, forces MODE_WITH_BG with no extras, and
 * keeps the state object so the run can use it. sessionId and oldTemplateModel are read-only views
 * over other fields.
 */
package com.velvador.photostudio.services.opeprocessor

import android.os.Bundle
import com.velvador.photostudio.models.AnalyticsInfo
import com.velvador.photostudio.models.CompositionStep
import com.velvador.photostudio.models.CropNRotateModel
import com.velvador.photostudio.models.TemplateModel
import com.velvador.photostudio.services.processing.ProcessorStateData

class ProcessInputData(
    val scale: Double,
    val quality: Int,
    val duration: Long,
    val templateModel: TemplateModel,
    val overlayTemplate: TemplateModel?,
    val cropModels: Array<CropNRotateModel>?,
    val analytics: AnalyticsInfo?,
    val layerCount: Int,
    val mode: Int,
    val extras: Bundle?,
    val compositionSteps: ArrayList<CompositionStep>?,
    val processorState: ProcessorStateData? = null
) {

    /**
     * Mode and extras are not taken from the state, so a restored run always uses MODE_WITH_BG
     * with null extras, whatever the first run used.
     */
    constructor(
        processorStateData: ProcessorStateData
    ) : this(
        processorStateData.scale,
        processorStateData.quality,
        processorStateData.duration,
        processorStateData.templateModel,
        processorStateData.overlayTemplate,
        processorStateData.cropModels,
        processorStateData.analytics,
        processorStateData.layerCount,
        MODE_WITH_BG,
        null,
        processorStateData.compositionSteps,
        processorStateData
    )

    /** The session this processing belongs to (the scale slot carries it). */
    val sessionId: Double
        get() = scale

    /** The template a restarted processing started from (the overlay slot carries it). */
    val oldTemplateModel: TemplateModel?
        get() = overlayTemplate

    companion object {
        /**
         * The mode the restore constructor always sets.
         */
        const val MODE_WITH_BG = 1
    }
}
