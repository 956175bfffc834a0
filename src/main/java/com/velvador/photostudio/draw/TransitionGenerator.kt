package com.velvador.photostudio.draw

import com.velvador.stickers.controls.ClipPainter
import com.velvador.stickers.models.Size

/**
 * A draw transition for the share screen: [initializer] puts the transition's actions on a fresh
 * ClipPainter for the composition size; [drawableRes], when set, is the painter's transition
 * drawable.
 */
class TransitionGenerator(
    @JvmField val id: Int,
    @JvmField val initializer: (ClipPainter, Size) -> Unit,
    @JvmField val drawableRes: Int? = null
) {
    companion object {
        @JvmField
        val generators: List<TransitionGenerator> = listOf(
            TransitionGenerator(0, TransitionGeneratorListLambda)
        )

        @JvmField
        val generatorsById: Map<Int, TransitionGenerator> = generators.associateBy { it.id }
    }
}
