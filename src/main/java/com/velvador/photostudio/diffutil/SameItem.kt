package com.velvador.photostudio.diffutil

/**
 * Identity test for diffing, kept separate from equals, which compares contents.
 */
interface SameItem {
    fun areItemTheSame(other: Any?): Boolean
}
