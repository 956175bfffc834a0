package com.velvador.photostudio.models

/**
 * A pair whose two values can be replaced in place.
 */
data class EditablePair<A, B>(var first: A, var second: B)
