/*
 * Single-method interface whose implementers answer isComputingLayout() with a Boolean.
 */
package com.velvador.photostudio.adapters

interface ComputingLayout {
    fun isComputingLayout(): Boolean
}
