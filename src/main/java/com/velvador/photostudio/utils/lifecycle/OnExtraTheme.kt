/*
 * Functional interface mapping an Intent to an Intent, so a lambda can implement it.
 */
package com.velvador.photostudio.utils.lifecycle

import android.content.Intent

fun interface OnExtraTheme {
    fun applyExtraTheme(intent: Intent): Intent
}
